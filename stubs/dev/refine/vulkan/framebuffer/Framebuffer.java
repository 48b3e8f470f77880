// Inert stand-in for the Vulkan renderer backend's framebuffer.Framebuffer (no GPU here; see README).
package dev.refine.vulkan.framebuffer;

import dev.refine.vulkan.texture.VulkanImage;

public class Framebuffer {
    protected int width, height;
    protected VulkanImage colorAttachment;

    /**
     * Both builders ignore their arguments, and Builder.build always throws, so no framebuffer is
     * ever made here.
     */
    public static Builder builder(int width, int height, int colorAttachments, boolean hasDepth) { return new Builder(); }
    public static Builder builder(VulkanImage colorAttachment, VulkanImage depthAttachment) { return new Builder(); }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public VulkanImage getColorAttachment() { return colorAttachment; }
    public void cleanUp() { }
    public void cleanUp(boolean freeAttachments) { }

    public static class Builder {
        public Builder setLinearFiltering(boolean linear) { return this; }
        public Builder setFormat(int format) { return this; }
        public Framebuffer build() { throw new IllegalStateException("no Vulkan device"); }
    }
}
