/*
 * Replaces the block entity render entry point with a version that looks up the renderer, runs the
 * early-out checks and wraps the render call in a crash report. A redirect inside setupAndRender
 * swaps the light sample for a packed value kept on the block entity through LightCached. That
 * value is reused while the stamp from WorldRenderer.lightStamp for the position stays the same.
 */
package dev.refine.mixin.refine;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.refine.interfaces.LightCached;
import dev.refine.render.chunk.WorldRenderer;

import javax.annotation.Nullable;

import net.minecraft.CrashReport;
import net.minecraft.CrashReportCategory;
import net.minecraft.ReportedException;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Stops re-sampling lighting for block entities whose light stamp is unchanged.
 *
 * <p>The packed light is kept on the block entity and re-sampled only when the
 * position's stamp from {@link WorldRenderer#lightStamp} changes or no stamp is
 * available.
 */
@Mixin(BlockEntityRenderDispatcher.class)
public abstract class BlockEntityLightM {

    @Shadow public Camera f_112249_;

    @Shadow
    @Nullable
    public abstract <E extends BlockEntity> BlockEntityRenderer<E> m_112265_(E blockEntity);

    @Shadow
    private static <T extends BlockEntity> void m_112284_(BlockEntityRenderer<T> renderer,
                                                          T blockEntity,
                                                          float partialTick,
                                                          PoseStack poseStack,
                                                          MultiBufferSource bufferSource) {
        // shadowed private static
    }

    /**
     * Three checks run in order before any rendering. A missing renderer returns at once, then
     * come the two conditions on the block entity itself, then the renderer's own test against the
     * camera position. A false at any step draws nothing.
     */
    @Overwrite
    public <E extends BlockEntity> void m_112267_(E blockEntity, float partialTick, PoseStack poseStack,
                                                  MultiBufferSource bufferSource) {
        BlockEntityRenderer<E> renderer = this.m_112265_(blockEntity);
        if (renderer == null) return;

        if (!blockEntity.m_58898_() || !blockEntity.m_58903_().m_155262_(blockEntity.m_58900_())) return;

        Vec3 camPos = this.f_112249_.m_90583_();
        if (!renderer.m_142756_(blockEntity, camPos)) return;

        // Any Throwable from the render call, errors included, becomes a crash report whose
        // details section the block entity fills in, and is then rethrown as ReportedException.
        try {
            m_112284_(renderer, blockEntity, partialTick, poseStack, bufferSource);
        } catch (Throwable throwable) {
            CrashReport report = CrashReport.m_127521_(throwable, "Rendering Block Entity");
            CrashReportCategory category = report.m_127514_("Block Entity Details");
            blockEntity.m_58886_(category);
            throw new ReportedException(report);
        }
    }

    /**
     * The handler receives the redirected call's level and position followed by setupAndRender's
     * own arguments, which is how the block entity is reached here.
     */
    @Redirect(method = "setupAndRender",
              at = @At(value = "INVOKE",
                       target = "Lnet/minecraft/client/renderer/LevelRenderer;getLightColor(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/core/BlockPos;)I"))
    private static int refine$keptLight(BlockAndTintGetter level, BlockPos pos,
                                        BlockEntityRenderer<?> renderer,
                                        BlockEntity blockEntity, float partialTick, PoseStack poseStack,
                                        MultiBufferSource bufferSource) {
        // Block entities without the LightCached fields fall back to a plain sample on every call.
        if (!(blockEntity instanceof LightCached cache)) {
            return LevelRenderer.m_109541_(level, pos);
        }

        long stamp = WorldRenderer.lightStamp(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        // Re-samples and stores when no stamp is available or it differs from the kept one. For
        // example, with kept stamp 7, a current stamp of 7 reuses the kept light, while 8 samples,
        // stores 8 with the new light and returns it. A MIN_VALUE stamp is stored too, so the next
        // call samples again.
        if (stamp == Long.MIN_VALUE || stamp != cache.refine$lightStamp()) {
            int packed = LevelRenderer.m_109541_(level, pos);
            cache.refine$keepLight(stamp, packed);
            return packed;
        }

        // With VERIFY_LIGHT on, a fresh sample is still taken and passed with the kept value to
        // WorldRenderer.verifyLight, and its result is returned. Otherwise the kept light is
        // returned without reading the level.
        return WorldRenderer.VERIFY_LIGHT
                ? WorldRenderer.verifyLight(cache.refine$light(), LevelRenderer.m_109541_(level, pos))
                : cache.refine$light();
    }
}
