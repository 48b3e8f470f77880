// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.LevelRenderer (host program; see README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class LevelRenderer {
    private final Minecraft minecraft;
    @Nullable
    private ChunkRenderDispatcher chunkRenderDispatcher;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Drops all compiled sections; the chunk dispatcher is made once a level is loaded. */
    public void m_109818_() {
        // Only the dispatcher is made here. Vanilla's allChanged also rebuilds every section.
        if (minecraft.f_91073_ != null && chunkRenderDispatcher == null) {
            chunkRenderDispatcher = new ChunkRenderDispatcher();
        }
    }

    /**
     * Renders the level: the fog colour, the sky's fog (the sky itself is the backend's), the
     * terrain fog, then the opaque section layers and the translucent one. No boss darkens or fogs
     * the world here, and the overworld is not foggy.
     */
    public void m_109599_(PoseStack poseStack, float partialTick, long finishNanoTime, boolean renderBlockOutline,
                          Camera camera, GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f projection) {
        FogRenderer.m_109018_(camera, partialTick, minecraft.f_91073_, minecraft.f_91066_.m_193772_(), 0.0F);
        float renderDistance = minecraft.f_91066_.m_193772_() * 16;
        FogRenderer.m_234172_(camera, FogRenderer.FogMode.FOG_SKY, renderDistance, false, partialTick);
        FogRenderer.m_234172_(camera, FogRenderer.FogMode.FOG_TERRAIN, Math.max(renderDistance, 32.0F), false, partialTick);
        Vec3 cam = camera.m_90583_();
        m_172993_(RenderType.m_110451_(), poseStack, cam.f_82479_, cam.f_82480_, cam.f_82481_, projection);
        m_172993_(RenderType.m_110466_(), poseStack, cam.f_82479_, cam.f_82480_, cam.f_82481_, projection);
    }

    /** renderChunkLayer: the renderer backend draws the sections' layer; there is no GPU, so nothing is drawn. */
    private void m_172993_(RenderType type, PoseStack poseStack, double camX, double camY, double camZ, Matrix4f projection) {
    }

    @Nullable
    public ChunkRenderDispatcher m_173015_() {
        return chunkRenderDispatcher;
    }

    /** getLightColor: packed sky and block light at the position (sky << 20 | block << 4). */
    public static int m_109541_(BlockAndTintGetter level, BlockPos pos) {
        // Light is answered by the level in the stand-in world.
        Level world = (Level) level;
        // Only the stored light counts here. Vanilla also raises block light to the state's own
        // light emission.
        return world.m_45517_(LightLayer.SKY, pos) << 20 | world.m_45517_(LightLayer.BLOCK, pos) << 4;
    }
}
