// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.GameRenderer (host program; see README).
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.lwjgl.glfw.GLFW;

public class GameRenderer {
    final Minecraft f_109059_;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public GameRenderer(Minecraft minecraft) {
        this.f_109059_ = minecraft;
    }

    /**
     * Renders a frame: the level's part (camera, then the light updates queued for it), the HUD
     * unless hidden, then the open screen at the mouse position.
     */
    public void render(float partialTick, long nanoTime, boolean renderLevel) {
        Minecraft mc = f_109059_;
        mc.m_91385_().m_83954_(false);
        GuiGraphics g = new GuiGraphics(mc);
        if (renderLevel && mc.f_91073_ != null && mc.m_91288_() != null) {
            mainCamera.setup(mc.m_91288_(), partialTick);
            mc.f_91073_.m_194141_();
            if (!mc.f_91066_.f_92062_) {
                mc.f_91065_.m_280421_(g, partialTick);
            }
        }
        if (mc.f_91080_ != null) {
            double[] x = new double[1];
            double[] y = new double[1];
            GLFW.glfwGetCursorPos(mc.m_91268_().m_85439_(), x, y);
            double scale = mc.m_91268_().m_85449_();
            mc.f_91080_.m_88315_(g, (int) (x[0] / scale), (int) (y[0] / scale), partialTick);
        }
    }

    public Camera m_109153_() {
        return mainCamera;
    }

    public LightTexture m_109154_() {
        return lightTexture;
    }
}
