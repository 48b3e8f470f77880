// Inert stand-in for the Vulkan renderer backend's Vulkan (no GPU here; see README).
package dev.refine.vulkan;

import org.lwjgl.vulkan.VkDevice;

public class Vulkan {
    /** No logical device exists without a GPU. */
    public static VkDevice getVkDevice() { return null; }
    /** VK_FORMAT_UNDEFINED: no device to pick a depth format from. */
    public static int getDefaultDepthFormat() { return 0; }
}
