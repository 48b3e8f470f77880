// Inert stand-in for the Vulkan renderer backend's texture.VulkanImage (no GPU here; see README).
package dev.refine.vulkan.texture;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;

public class VulkanImage {
    public final int format, aspect, width, height, formatSize;
    private final long id, imageView;
    private int currentLayout;

    public VulkanImage(long id, int format, int mipLevels, int width, int height, int formatSize, int usage, long imageView) {
        this.id = id;
        this.format = format;
        // Here aspect is always 0 whatever the format, and mipLevels and usage are dropped.
        this.aspect = 0;
        this.width = width;
        this.height = height;
        this.formatSize = formatSize;
        this.imageView = imageView;
    }

    public static Builder builder(int width, int height) { return new Builder(); }

    public static VulkanImage createDepthImage(int format, int width, int height, int usage, boolean blur, boolean clamp) {
        throw new IllegalStateException("no Vulkan device");
    }

    public static long createImageView(long image, int format, int aspect, int mipLevels) {
        throw new IllegalStateException("no Vulkan device");
    }

    public long getId() { return id; }
    public long getImageView() { return imageView; }
    public int getCurrentLayout() { return currentLayout; }
    public void setCurrentLayout(int layout) { currentLayout = layout; }
    /**
     * This records no barrier and leaves currentLayout unchanged; only setCurrentLayout moves it.
     */
    public void transitionImageLayout(MemoryStack stack, VkCommandBuffer commandBuffer, int newLayout) { }
    public void readOnlyLayout(MemoryStack stack, VkCommandBuffer commandBuffer) { }
    public void updateTextureSampler(boolean blur, boolean clamp, boolean mipmaps) { }
    public void free() { }

    public static class Builder {
        public Builder setFormat(int format) { return this; }
        public Builder setUsage(int usage) { return this; }
        public Builder setLinearFiltering(boolean linear) { return this; }
        public Builder setClamp(boolean clamp) { return this; }
        public VulkanImage createVulkanImage() { throw new IllegalStateException("no Vulkan device"); }
    }
}
