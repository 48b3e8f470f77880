// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.pipeline.RenderTarget (host program; see README).
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.TextureUtil;

import java.awt.image.BufferedImage;

/** A render target whose colour buffer is an ARGB image of its size; the GUI stand-in paints into it. */
public class RenderTarget {
    /** width */
    public int f_83915_;
    /** height */
    public int f_83916_;
    public BufferedImage image;
    private final int colorTextureId = TextureUtil.generateTextureId();

    public RenderTarget(int width, int height) {
        m_83941_(width, height, false);
    }

    /** Resizes the target; the colour buffer starts out cleared. */
    public void m_83941_(int width, int height, boolean clearError) {
        this.f_83915_ = width;
        this.f_83916_ = height;
        // Makes no GL framebuffer or textures, unlike the game's resize.
        this.image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
    }

    /** Clears the colour buffer to the clear colour, black. */
    public void m_83954_(boolean clearError) {
        java.util.Arrays.fill(((java.awt.image.DataBufferInt) image.getRaster().getDataBuffer()).getData(), 0xFF000000);
    }

    public int m_83975_() {
        return colorTextureId;
    }
}
