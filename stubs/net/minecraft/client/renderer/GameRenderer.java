// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.GameRenderer (host program; see README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

public class GameRenderer {
    final Minecraft f_109059_;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public GameRenderer(Minecraft minecraft) {
        this.f_109059_ = minecraft;
    }

    /**
     * Renders a frame: the level's part (renderLevel), the HUD
     * unless hidden, then the open screen at the mouse position.
     */
    public void m_109093_(float partialTick, long nanoTime, boolean renderLevel) {
        Minecraft mc = f_109059_;
        mc.m_91385_().m_83954_(false);
        RenderSystem.viewport(0, 0, mc.m_91268_().m_85441_(), mc.m_91268_().m_85442_());
        GuiGraphics g = new GuiGraphics(mc);
        if (renderLevel && mc.f_91073_ != null && mc.m_91288_() != null) {
            m_109089_(partialTick, nanoTime, new PoseStack());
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

    /** renderLevel: the projection, the camera, the light updates queued for it, the level, then the hand. */
    public void m_109089_(float partialTick, long nanoTime, PoseStack poseStack) {
        Minecraft mc = f_109059_;
        Matrix4f projection = m_253088_(mc.f_91066_.m_231837_().m_231551_());
        mainCamera.setup(mc.m_91288_(), partialTick);
        mc.f_91073_.m_194141_();
        mc.f_91060_.m_109599_(poseStack, partialTick, nanoTime, false, mainCamera, this, lightTexture, projection);
        m_109120_(poseStack, mainCamera, partialTick);
    }

    /** getProjectionMatrix: the perspective for the field of view, out to the render distance. */
    public Matrix4f m_253088_(double fov) {
        Window window = f_109059_.m_91268_();
        return new Matrix4f().setPerspective((float) Math.toRadians(fov),
                (float) window.m_85441_() / window.m_85442_(), 0.05F, f_109059_.f_91066_.m_193772_() * 16 * 4.0F);
    }

    /** renderItemInHand: the hand is drawn by the renderer backend; there is no GPU, so nothing is drawn. */
    private void m_109120_(PoseStack poseStack, Camera camera, float partialTick) {
    }

    public Camera m_109153_() {
        return mainCamera;
    }

    public LightTexture m_109154_() {
        return lightTexture;
    }
}
