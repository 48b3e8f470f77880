// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.LevelChunk (host program; see README).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/** A chunk loaded in a level; it starts out empty, with all its heightmaps primed. */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    /** Set on the client once the light update queued with the chunk has run; vanilla draws it only then. */
    private volatile boolean clientLightReady;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
        for (Heightmap.Types type : Heightmap.Types.values()) heightmaps.put(type, new Heightmap(this, type));
    }

    public Level m_62953_() {
        return level;
    }

    public void setClientLightReady(boolean ready) {
        this.clientLightReady = ready;
    }
}
