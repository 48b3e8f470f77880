package dev.refine.mixin.refine;

import dev.refine.refine.lod.LodSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the LOD system adjust fog colour and distance fog.
 */
@Mixin(FogRenderer.class)
public abstract class FogRendererLodMixin {

    /**
     * Replaces the render distance passed to {@code setupColor} with the one
     * {@link LodSystem#fogColorRenderDistance} gives for it.
     */
    @ModifyVariable(method = "setupColor", at = @At("HEAD"), argsOnly = true)
    private static int refine$horizonColorDistance(int renderDistance) {
        // Runs at HEAD on the argument, so all of setupColor uses the adjusted distance.
        return LodSystem.fogColorRenderDistance(renderDistance);
    }

    /** Let LOD write the distance fog after vanilla has set it up. */
    @Inject(method = "setupFog", at = @At("TAIL"))
    private static void refine$lodFog(Camera camera, FogRenderer.FogMode fogMode,
                                      float farPlaneDistance, boolean thickFog,
                                      float partialTick, CallbackInfo ci) {
        // At TAIL, so the LOD fog values are written after vanilla's and are the ones left in
        // effect.
        LodSystem.applyFog(camera, fogMode, farPlaneDistance, thickFog);
    }
}
