// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ChunkSource (host program; see README).
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

/** The chunks of one level, by chunk coordinates. */
public abstract class ChunkSource {
    /** The chunk at (x, z); with {@code load} false only an already loaded chunk, else null. */
    @Nullable
    public abstract ChunkAccess m_7587_(int x, int z, ChunkStatus status, boolean load);

    @Nullable
    public LightChunk m_6196_(int x, int z) {
        return m_7587_(x, z, ChunkStatus.f_62326_, false);
    }
}
