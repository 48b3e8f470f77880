// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.FogRenderer (host program; see README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;

public class FogRenderer {
    public enum FogMode {
        FOG_SKY, FOG_TERRAIN
    }

    /** setupColor: works out the fog colour for the frame; the stand-in has no sky colour to compute it from. */
    public static void m_109018_(Camera camera, float partialTick, ClientLevel level, int renderDistanceChunks,
                                  float darkenWorldAmount) {
    }

    /** Turns fog off. */
    public static void m_109036_() {
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
    }

    /** setupFog: distance fog; the sky fogs from the camera, terrain over the last tenth of the far plane (4 to 64 blocks). */
    public static void m_234172_(Camera camera, FogMode fogMode, float farPlaneDistance, boolean thickFog,
                                float partialTick) {
        // thickFog is ignored here. Vanilla draws thick fog much nearer.
        if (fogMode == FogMode.FOG_SKY) {
            RenderSystem.setShaderFogStart(0.0F);
        } else {
            RenderSystem.setShaderFogStart(farPlaneDistance - Math.max(4.0F, Math.min(64.0F, farPlaneDistance / 10.0F)));
        }
        RenderSystem.setShaderFogEnd(farPlaneDistance);
    }
}
