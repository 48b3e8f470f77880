// Inert stand-in for the Vulkan renderer backend's shader.Uniforms (no GPU here; see README).
package dev.refine.vulkan.shader;

import dev.refine.vulkan.util.MappedBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class Uniforms {
    public static final Map<String, Supplier<MappedBuffer>> mat4f_uniformMap = new HashMap<>();
    public static final Map<String, Supplier<MappedBuffer>> vec4f_uniformMap = new HashMap<>();
}
