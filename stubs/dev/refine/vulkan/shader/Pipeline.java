// Inert stand-in for the Vulkan renderer backend's shader.Pipeline (no GPU here; see README).
package dev.refine.vulkan.shader;

import com.google.gson.JsonObject;
import dev.refine.render.vertex.CustomVertexFormat;

public abstract class Pipeline {
    public static class Builder {
        public Builder(CustomVertexFormat vertexFormat, String path) { }

        public void parseBindings(JsonObject config) { }
        public GraphicsPipeline createGraphicsPipeline() { throw new IllegalStateException("no Vulkan device"); }
    }
}
