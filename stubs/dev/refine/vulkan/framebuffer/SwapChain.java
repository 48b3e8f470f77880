// Inert stand-in for the Vulkan renderer backend's framebuffer.SwapChain (no GPU here; see README).
package dev.refine.vulkan.framebuffer;

public class SwapChain extends Framebuffer {
    public long getId() { return 0L; }
    public int getFormat() { return 0; }
}
