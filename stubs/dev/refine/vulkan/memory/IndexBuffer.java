// Inert stand-in for the Vulkan renderer backend's memory.IndexBuffer (no GPU here; see README).
package dev.refine.vulkan.memory;

public class IndexBuffer {
}
