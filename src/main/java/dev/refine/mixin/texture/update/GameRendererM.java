/*
 * At the start of every GameRenderer.render call, submits the commands queued in
 * ImageUploadHelper, but only on frames that will not draw the level.
 */
package dev.refine.mixin.texture.update;

import dev.refine.render.texture.ImageUploadHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class GameRendererM {

    @Shadow
    @Final
    Minecraft f_109059_;

    @Inject(method = "render", at = @At("HEAD"))
    private void onRender(float partialTick, long nanoTime, boolean renderLevel, CallbackInfo ci) {
        // Submission happens when f_91079_ is set, when renderLevel is false, or when f_91073_ is
        // null.
        if (this.f_109059_.f_91079_ || !renderLevel || this.f_109059_.f_91073_ == null) {
            ImageUploadHelper.INSTANCE.submitCommands();
        }
    }

}
