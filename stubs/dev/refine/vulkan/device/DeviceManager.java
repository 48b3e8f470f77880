// Inert stand-in for the Vulkan renderer backend's device.DeviceManager (no GPU here; see README).
package dev.refine.vulkan.device;

import dev.refine.vulkan.queue.Queue;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties;

public class DeviceManager {
    /** No GPU is picked here, so all three stay null. */
    public static Device device;
    public static VkPhysicalDevice physicalDevice;
    public static VkPhysicalDeviceProperties deviceProperties;

    public static long deviceLocalMiB() { return 0L; }
    public static Queue getPresentQueue() { return null; }
}
