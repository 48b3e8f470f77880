// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.NativeImage (host program; see README).
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

import org.lwjgl.system.MemoryUtil;

/** RGBA pixels in native memory, four bytes per pixel (read as an int: ABGR). */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    /** pixels */
    private long f_84964_;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        // Size is unchecked, unlike the game, which throws on a non-positive width or height.
        long size = (long) width * height * 4L;
        this.f_84964_ = useCalloc ? MemoryUtil.nmemCalloc(1L, size) : MemoryUtil.nmemAlloc(size);
    }

    public int m_84982_() {
        return width;
    }

    public int m_85084_() {
        return height;
    }

    /** The pixel at x, y as ABGR. */
    public int m_84985_(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(%s, %s) outside of image bounds (%s, %s)".formatted(x, y, width, height));
        }
        return MemoryUtil.memGetInt(f_84964_ + ((long) x + (long) y * width) * 4L);
    }

    /**
     * Reads back the bound texture's pixels. The only textures the stand-in keeps pixels for are
     * render targets, and the one the game reads back is the main target, so its image is copied.
     */
    public void m_85045_(int level, boolean removeAlpha) {
        // Level is ignored; the game reads that mipmap level of the bound texture.
        RenderTarget target = Minecraft.m_91087_().m_91385_();
        BufferedImage source = target.image;
        int w = Math.min(width, source.getWidth());
        int h = Math.min(height, source.getHeight());
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = source.getRGB(x, y);
                int abgr = argb & 0xFF00FF00 | (argb & 0xFF) << 16 | (argb >> 16) & 0xFF;
                if (removeAlpha) {
                    abgr |= 0xFF000000;
                }
                MemoryUtil.memPutInt(f_84964_ + ((long) x + (long) y * width) * 4L, abgr);
            }
        }
    }

    /** Writes the image as a PNG file. */
    public void m_85066_(Path path) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int abgr = m_84985_(x, y);
                out.setRGB(x, y, abgr & 0xFF00FF00 | (abgr & 0xFF) << 16 | (abgr >> 16) & 0xFF);
            }
        }
        if (!ImageIO.write(out, "png", path.toFile())) {
            throw new IOException("No PNG writer for " + path);
        }
    }

    @Override
    public void close() {
        if (f_84964_ != 0L) {
            MemoryUtil.nmemFree(f_84964_);
            f_84964_ = 0L;
        }
    }
}
