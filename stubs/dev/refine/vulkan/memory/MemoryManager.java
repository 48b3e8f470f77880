// Inert stand-in for the Vulkan renderer backend's memory.MemoryManager (no GPU here; see README).
package dev.refine.vulkan.memory;

public class MemoryManager {
    /** Created with the Vulkan device; there is none here, so it stays null. */
    private static MemoryManager INSTANCE;

    public static MemoryManager getInstance() { return INSTANCE; }

    public void addFrameOp(Runnable op) { }
}
