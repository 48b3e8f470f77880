// Inert stand-in for the Vulkan renderer backend's render.vertex.CustomVertexFormat (no GPU here; see README).
package dev.refine.render.vertex;

public class CustomVertexFormat {
    /** The format with no vertex attributes (fullscreen passes). */
    public static final CustomVertexFormat NONE = new CustomVertexFormat();
}
