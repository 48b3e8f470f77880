// Inert stand-in for the Vulkan renderer backend's render.chunk.ChunkStatusMap (no GPU here; see README).
package dev.refine.render.chunk;

public class ChunkStatusMap {
    /** Created with the backend's world renderer; there is none here, so it stays null. */
    public static ChunkStatusMap INSTANCE;

    public boolean chunkRenderReady(int x, int z) { return false; }
}
