// Inert stand-in for the Vulkan renderer backend's gl.GlTexture (no GPU here; see README).
package dev.refine.gl;

public class GlTexture {
    private static int boundTextureId;

    public static void bindTexture(int id) { boundTextureId = id; }
}
