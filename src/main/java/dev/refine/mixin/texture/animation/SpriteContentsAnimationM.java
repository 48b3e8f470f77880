package dev.refine.mixin.texture.animation;

import com.mojang.blaze3d.platform.NativeImage;

import dev.refine.interfaces.SpriteContentsMixed;
import dev.refine.render.texture.AnimatedSprites;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteTicker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Animates only the sprites something drew: the frame uploads of an animated sprite that was not
 * marked active since its last upload are skipped, while its ticker keeps stepping the frames.
 */
@Mixin(SpriteContents.class)
public abstract class SpriteContentsAnimationM implements SpriteContentsMixed {

    @Unique private boolean refine$animated;
    @Unique private boolean refine$active;

    /**
     * A sprite with a ticker animates. The atlas asks for the ticker after uploading the first
     * frame, so that upload is never skipped.
     */
    @Inject(method = "createTicker", at = @At("RETURN"))
    private void refine$animated(CallbackInfoReturnable<SpriteTicker> cir) {
        // Set on each createTicker call. A sprite whose ticker comes back null counts as static
        // and is never skipped.
        this.refine$animated = cir.getReturnValue() != null;
    }

    @Inject(method = "upload", at = @At("HEAD"), cancellable = true)
    private void refine$uploadIfActive(int x, int y, int frameX, int frameY, NativeImage[] images, CallbackInfo ci) {
        // Static sprites always upload, including the atlas's upload of their only frame.
        if (!this.refine$animated) return;
        // With AnimatedSprites off, animated sprites upload every tick and still use up their
        // mark.
        if (AnimatedSprites.enabled() && !this.refine$active) {
            AnimatedSprites.skippedTicks++;
            ci.cancel();
            return;
        }
        AnimatedSprites.uploadedTicks++;
        // Each upload uses up the mark: the sprite must be drawn again to get the next frame.
        this.refine$active = false;
    }

    @Override
    public boolean refine$hasAnimation() {
        return this.refine$animated;
    }

    @Override
    public boolean refine$isActive() {
        return this.refine$active;
    }

    @Override
    public void refine$setActive(boolean active) {
        this.refine$active = active;
    }

    @Override
    public void refine$markActive() {
        // Only animated sprites take the mark, so a static sprite is active only through
        // refine$setActive.
        if (this.refine$animated) this.refine$active = true;
    }
}
