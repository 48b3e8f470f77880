// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.chunk.ChunkRenderDispatcher (host program; see README).
package net.minecraft.client.renderer.chunk;

import java.util.ArrayDeque;
import java.util.Queue;

/** Compiles chunk sections for vanilla rendering; the stand-in never queues any. */
public class ChunkRenderDispatcher {
    private final Queue<Runnable> toBatch = new ArrayDeque<>();

    /** Whether no compile results wait to be uploaded. */
    public boolean m_112732_() {
        return toBatch.isEmpty();
    }

    /** Number of sections waiting to be compiled. */
    public int m_173712_() {
        return toBatch.size();
    }
}
