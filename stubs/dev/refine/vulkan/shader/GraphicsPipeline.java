// Inert stand-in for the Vulkan renderer backend's shader.GraphicsPipeline (no GPU here; see README).
package dev.refine.vulkan.shader;

public class GraphicsPipeline extends Pipeline {
    public void cleanUp() { }
}
