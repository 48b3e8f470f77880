// Inert stand-in for the Vulkan renderer backend's memory.AutoIndexBuffer (no GPU here; see README).
package dev.refine.vulkan.memory;

public class AutoIndexBuffer {
    public void checkCapacity(int vertexCount) { }
    public IndexBuffer getIndexBuffer() { return null; }
}
