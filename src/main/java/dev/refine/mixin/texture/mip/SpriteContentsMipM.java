/*
 * Intercepts the constructor's store into the sprite's original image field. When the game options
 * exist, the option read through m_232119_ is above zero, and the sprite's path lacks "leaves", it
 * recolours every fully transparent pixel in place before storing the image. The colour comes from
 * MipmapFilter.transparentFill.
 */
package dev.refine.mixin.texture.mip;

import com.mojang.blaze3d.platform.NativeImage;

import dev.refine.mixin.texture.image.NativeImageAccessor;
import dev.refine.render.texture.MipmapFilter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;

import org.lwjgl.system.MemoryUtil;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(SpriteContents.class)
public class SpriteContentsMipM {

    @Mutable
    @Shadow
    @Final
    private NativeImage f_243904_; //originalImage;

    @Shadow
    @Final
    private ResourceLocation f_243877_; //name;

    @Redirect(method = "<init>(Lnet/minecraft/resources/ResourceLocation;Lnet/minecraft/client/resources/metadata/animation/FrameSize;Lcom/mojang/blaze3d/platform/NativeImage;Lnet/minecraft/client/resources/metadata/animation/AnimationMetadataSection;Lnet/minecraftforge/client/textures/ForgeTextureMetadata;)V", at = @At(value = "FIELD", target = "Lnet/minecraft/client/renderer/texture/SpriteContents;originalImage:Lcom/mojang/blaze3d/platform/NativeImage;", opcode = Opcodes.PUTFIELD))
    private void refine$fillTransparent(SpriteContents instance, NativeImage image) {
        var mc = Minecraft.m_91087_();
        // The null checks let sprites be built before the client or its options exist; in that
        // case the image is stored unchanged.
        if (mc != null && mc.f_91066_ != null && mc.f_91066_.m_232119_().m_231551_() > 0 && !f_243877_.m_135815_().contains("leaves")) {
            fillTransparent(image);
        }

        // The redirect replaces the original field write, so the image must be assigned here or
        // the field stays unset.
        this.f_243904_ = image;
    }

    private static void fillTransparent(NativeImage image) {
        long ptr = ((NativeImageAccessor) image).getPixels();
        int count = image.m_84982_() * image.m_85084_();
        // A result of -1 tells this method to leave the image untouched. Any other value is the
        // colour written into transparent pixels.
        int average = MipmapFilter.transparentFill(ptr, count);

        if (average == -1) {
            return;
        }

        for (int i = 0; i < count; i++) {
            // Each pixel takes 4 bytes, so pixel 5 sits at ptr + 20. The long multiplier keeps the
            // offset from overflowing int on large images.
            long p = ptr + i * 4L;
            // Only pixels whose alpha reads as zero are replaced. Partly transparent pixels keep
            // their colour.
            if (FastColor.ABGR32.m_266503_(MemoryUtil.memGetInt(p)) == 0) {
                MemoryUtil.memPutInt(p, average);
            }
        }
    }

}
