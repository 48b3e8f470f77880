// Inert stand-in for the Vulkan renderer backend's texture.SamplerManager (no GPU here; see README).
package dev.refine.vulkan.texture;

public class SamplerManager {
    public static int anisotropy;

    /** The anisotropy level samplers are created with: the stored value, as no sampler exists here. */
    public static int clarityLevel() { return anisotropy; }
    public static void invalidate() { }
}
