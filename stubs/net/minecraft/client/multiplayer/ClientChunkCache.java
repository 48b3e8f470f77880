// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientChunkCache (host program; see README).
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The chunks the client has received. The server runs in the same process, so instead of chunk
 * packets each tick makes the chunks within the view radius of the player from the server level's
 * generator, and drops those that left it, as the server's load and forget packets would.
 */
public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;
    private final ServerChunkCache serverChunks;
    private final Long2ObjectMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    private int viewRadius = -1;
    private int centreX, centreZ;

    public ClientChunkCache(ClientLevel level, ServerChunkCache serverChunks) {
        this.level = level;
        this.serverChunks = serverChunks;
    }

    @Nullable
    @Override
    public synchronized LevelChunk m_7587_(int x, int z, ChunkStatus status, boolean load) {
        // Whatever status and load are, a missing chunk gives null here. Vanilla gives its empty
        // chunk when load is true.
        return chunks.get(ChunkPos.m_45589_(x, z));
    }

    /**
     * Called each client tick: follows the view distance and, once the player's chunk or the radius
     * changed, drops the chunks beyond the radius and makes the missing ones within it.
     */
    public void tick(Entity player, int viewDistance) {
        int radius = Math.max(2, viewDistance);
        int cx = (int) Math.floor(player.m_20185_()) >> 4, cz = (int) Math.floor(player.m_20189_()) >> 4;
        boolean moved = cx != centreX || cz != centreZ || viewRadius < 0;
        centreX = cx;
        centreZ = cz;
        if (radius != viewRadius) {
            m_104416_(radius);
        } else if (!moved) {
            return;
        }
        for (long key : loadedKeys()) {
            int x = (int) key, z = (int) (key >> 32);
            if (Math.max(Math.abs(x - cx), Math.abs(z - cz)) > radius) m_104455_(x, z);
        }
        for (int z = cz - radius; z <= cz + radius; z++) {
            for (int x = cx - radius; x <= cx + radius; x++) {
                if (m_7587_(x, z, ChunkStatus.f_62326_, false) == null) load(x, z);
            }
        }
    }

    private void load(int x, int z) {
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(x, z));
        serverChunks.m_8481_().generate(chunk, serverChunks.m_214994_());
        synchronized (this) {
            chunks.put(ChunkPos.m_45589_(x, z), chunk);
        }
        level.queueLightUpdate(() -> chunk.setClientLightReady(true));
    }

    /** drop: the server stopped sending the chunk; it is no longer loaded. */
    public void m_104455_(int x, int z) {
        synchronized (this) {
            // This only forgets the chunk. Vanilla also unloads the chunk's contents from the
            // level.
            chunks.remove(ChunkPos.m_45589_(x, z));
        }
    }

    /**
     * updateViewRadius: the chunks kept are those within the radius plus three (at least two) of
     * the centre; any beyond that are forgotten without a drop, as vanilla's storage swap does.
     */
    public void m_104416_(int radius) {
        viewRadius = radius;
        int range = Math.max(2, radius) + 3;
        for (long key : loadedKeys()) {
            if (Math.max(Math.abs((int) key - centreX), Math.abs((int) (key >> 32) - centreZ)) > range) {
                synchronized (this) {
                    chunks.remove(key);
                }
            }
        }
    }

    private synchronized long[] loadedKeys() {
        return chunks.keySet().toLongArray();
    }
}
