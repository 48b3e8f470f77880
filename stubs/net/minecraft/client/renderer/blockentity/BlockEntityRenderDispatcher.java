// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher (host program; see README).
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Draws block entities with the renderer registered for their type. */
public class BlockEntityRenderDispatcher {
    /** packed overlay for "no overlay" (OverlayTexture.NO_OVERLAY) */
    private static final int NO_OVERLAY = 10 << 16;
    /** packed light with sky and block light at 15 */
    private static final int FULL_BRIGHT = 15 << 20 | 15 << 4;

    /**
     * Nothing fills this map here, so every lookup gives null and nothing draws; vanilla fills it
     * from the registered renderers on resource reload.
     */
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();
    public Camera f_112249_;

    @Nullable
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> m_112265_(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.m_58903_());
    }

    /** Renders the block entity if it has a renderer, a level, a valid state and is in view. */
    public <E extends BlockEntity> void m_112267_(E blockEntity, float partialTick, PoseStack poseStack,
                                                  MultiBufferSource bufferSource) {
        BlockEntityRenderer<E> renderer = m_112265_(blockEntity);
        if (renderer != null && blockEntity.m_58898_() && blockEntity.m_58903_().m_155262_(blockEntity.m_58900_())
                && renderer.m_142756_(blockEntity, f_112249_.m_90583_())) {
            m_112284_(renderer, blockEntity, partialTick, poseStack, bufferSource);
        }
    }

    /** setupAndRender: samples the light at the block entity and renders it. */
    private static <T extends BlockEntity> void m_112284_(BlockEntityRenderer<T> renderer, T blockEntity,
                                                          float partialTick, PoseStack poseStack,
                                                          MultiBufferSource bufferSource) {
        Level level = blockEntity.m_58904_();
        int light = level != null ? LevelRenderer.m_109541_(level, blockEntity.m_58899_()) : FULL_BRIGHT;
        renderer.m_6922_(blockEntity, partialTick, poseStack, bufferSource, light, NO_OVERLAY);
    }
}
