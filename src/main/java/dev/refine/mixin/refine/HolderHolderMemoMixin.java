/*
 * Memoizes mapAll on holder density functions for DensityMemoVisitor visitors, keyed by the
 * wrapped holder. At the method head a remembered result short-circuits the call. On a miss the
 * original mapping runs and its return value is handed to the visitor to remember. Other visitors
 * pass through unchanged.
 */
package dev.refine.mixin.refine;

import dev.refine.refine.core.DensityMemoVisitor;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Memoizes {@code mapAll} of holder density functions per {@link DensityMemoVisitor}.
 *
 * <p>A holder already mapped by the visitor returns the remembered result;
 * otherwise the mapped result is remembered on return.
 */
@Mixin(DensityFunctions.HolderHolder.class)
public abstract class HolderHolderMemoMixin {

    @Shadow @Final private Holder<DensityFunction> f_208636_;

    /**
     * A null from mapped counts as a miss, so the original body runs. Setting the return value
     * cancels the method, so the RETURN hook below is not reached for hits.
     */
    @Inject(method = "mapAll", at = @At("HEAD"), cancellable = true)
    private void refine$memoHit(DensityFunction.Visitor visitor,
                                CallbackInfoReturnable<DensityFunction> cir) {
        if (visitor instanceof DensityMemoVisitor memoVisitor) {
            DensityFunction hit = memoVisitor.mapped(this.f_208636_);
            if (hit != null) cir.setReturnValue(hit);
        }
    }

    @Inject(method = "mapAll", at = @At("RETURN"))
    private void refine$memoStore(DensityFunction.Visitor visitor,
                                  CallbackInfoReturnable<DensityFunction> cir) {
        if (visitor instanceof DensityMemoVisitor memoVisitor) {
            memoVisitor.remember(this.f_208636_, cir.getReturnValue());
        }
    }
}
