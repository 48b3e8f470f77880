// Inert stand-in for the Vulkan renderer backend's shader.UboCache (no GPU here; see README).
package dev.refine.vulkan.shader;

public class UboCache {
    /** Counters of the uniform-buffer cache; nothing is recorded without a GPU, so they read 0. */
    public static long uboWrites, uboReused, bindsRecorded, bindsSkipped, setsUpdated, setsReused;
}
