/*
 * Exposes the native memory address of a NativeImage's pixel buffer to mixin code.
 */
package dev.refine.mixin.texture.image;

import com.mojang.blaze3d.platform.NativeImage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(NativeImage.class)
public interface NativeImageAccessor {

    @Accessor
    long getPixels();

}
