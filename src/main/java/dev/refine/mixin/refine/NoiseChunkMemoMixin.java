package dev.refine.mixin.refine;

import dev.refine.refine.core.DensityMemoVisitor;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Maps the noise router of each {@link NoiseChunk} through a {@link DensityMemoVisitor}, so that
 * {@link HolderHolderMemoMixin} maps a holder shared by several router entries once.
 */
@Mixin(NoiseChunk.class)
public abstract class NoiseChunkMemoMixin {

    @ModifyArg(method = "<init>", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/NoiseRouter;m_224412_(Lnet/minecraft/world/level/levelgen/DensityFunction$Visitor;)Lnet/minecraft/world/level/levelgen/NoiseRouter;"))
    private DensityFunction.Visitor refine$memoVisitor(DensityFunction.Visitor visitor) {
        // Runs in every NoiseChunk constructor on the visitor passed to the router's mapping. The
        // wrapped visitor is what the router is mapped through.
        return DensityMemoVisitor.wrap(visitor);
    }
}
