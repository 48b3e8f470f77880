// Inert stand-in for the Vulkan renderer backend's pass.MainPass (no GPU here; see README).
package dev.refine.vulkan.pass;

public interface MainPass {
    void rebindMainTarget();
}
