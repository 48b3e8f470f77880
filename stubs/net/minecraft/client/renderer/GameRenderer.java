// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.GameRenderer (host program; see README).
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    final Minecraft f_109059_;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public GameRenderer(Minecraft minecraft) {
        this.f_109059_ = minecraft;
    }

    /** Renders a frame; with a level, the camera is first placed at the camera entity. */
    public void render(float partialTick, long nanoTime, boolean renderLevel) {
        if (renderLevel && f_109059_.f_91073_ != null && f_109059_.m_91288_() != null) {
            mainCamera.setup(f_109059_.m_91288_(), partialTick);
        }
    }

    public Camera m_109153_() {
        return mainCamera;
    }

    public LightTexture m_109154_() {
        return lightTexture;
    }
}
