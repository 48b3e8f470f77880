// Inert stand-in for the Vulkan renderer backend's render.chunk.graph.SectionGraph (no GPU here; see README).
package dev.refine.render.chunk.graph;

public class SectionGraph {
    /** Graph rebuild counter; no section graph exists here, so it reads 0. */
    public static int lastRebuilds;
}
