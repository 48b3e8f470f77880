/*
 * Calls RefineScale.beforeTranslucent from inside the level render, between the beginWorld and
 * endWorld calls made by the GameRenderer hooks, so the opaque depth is copied before translucent
 * geometry can write to it.
 */
package dev.refine.mixin.render;

import dev.refine.refine.scale.RefineScale;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** ReFine Scale's opaque-depth snapshot, taken in renderLevel just before the translucent layer. */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererScaleMixin {

    /**
     * With no ordinal set, Mixin hooks every call of this RenderType getter in renderLevel, not
     * just the first.
     */
    @Inject(method = "m_109599_", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/RenderType;m_110466_()Lnet/minecraft/client/renderer/RenderType;"))
    private void refine$beforeTranslucent(CallbackInfo ci) {
        RefineScale.beforeTranslucent();
    }
}
