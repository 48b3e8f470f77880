// Inert stand-in for the Vulkan renderer backend's memory.MemoryTypes (no GPU here; see README).
package dev.refine.vulkan.memory;

public enum MemoryTypes {
    GPU_MEM
}
