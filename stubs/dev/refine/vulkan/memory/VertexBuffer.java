// Inert stand-in for the Vulkan renderer backend's memory.VertexBuffer (no GPU here; see README).
package dev.refine.vulkan.memory;

public class VertexBuffer {
    public VertexBuffer(int size, MemoryTypes type) { throw new IllegalStateException("no Vulkan device"); }

    public long getId() { return 0L; }
    public void freeBuffer() { }
}
