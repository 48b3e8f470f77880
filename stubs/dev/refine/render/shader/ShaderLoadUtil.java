// Inert stand-in for the Vulkan renderer backend's render.shader.ShaderLoadUtil (no GPU here; see README).
package dev.refine.render.shader;

import com.google.gson.JsonObject;
import dev.refine.vulkan.shader.Pipeline;

public class ShaderLoadUtil {
    /** The backend's shader configs are not bundled here, so there is none to load. */
    public static JsonObject getJsonConfig(String path, String name) { return null; }
    public static void loadShaders(Pipeline.Builder builder, JsonObject config, String name, String path) { }
}
