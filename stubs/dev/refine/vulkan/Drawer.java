// Inert stand-in for the Vulkan renderer backend's Drawer (no GPU here; see README).
package dev.refine.vulkan;

import dev.refine.vulkan.memory.AutoIndexBuffer;
import dev.refine.vulkan.memory.IndexBuffer;
import org.lwjgl.vulkan.VkCommandBuffer;

public class Drawer {
    public AutoIndexBuffer getQuadsIndexBuffer() { return null; }
    public void bindIndexBuffer(VkCommandBuffer commandBuffer, IndexBuffer indexBuffer) { }
}
