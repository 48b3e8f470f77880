/*
 * Replaces screenshot capture. It allocates an image the size of the render target and binds the
 * target's texture, then reads level 0 of that texture into the image.
 */
package dev.refine.mixin.util;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import dev.refine.gl.GlTexture;
import dev.refine.vulkan.Renderer;

import net.minecraft.client.Screenshot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(Screenshot.class)
public class ScreenshotRecorderM {

    @Overwrite
    public static NativeImage m_92279_(RenderTarget target) {
        int width = target.f_83915_;
        int height = target.f_83916_;
        var image = new NativeImage(width, height, false);
        GlTexture.bindTexture(target.m_83975_());
        // Recorded commands are flushed before the download so the read sees the work already
        // issued.
        Renderer.getInstance().flushCmds();
        image.m_85045_(0, true);
        return image;
    }

}
