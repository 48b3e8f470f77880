// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientChunkCache (host program; see README).
package net.minecraft.client.multiplayer;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The chunks the client has received. The server runs in the same process, so its loaded chunks
 * stand in for the chunk packets; the client never loads or generates one.
 */
public class ClientChunkCache extends ChunkSource {
    private final ServerChunkCache serverChunks;

    public ClientChunkCache(ServerChunkCache serverChunks) {
        this.serverChunks = serverChunks;
    }

    @Nullable
    @Override
    public LevelChunk m_7587_(int x, int z, ChunkStatus status, boolean load) {
        return serverChunks.m_7587_(x, z, status, false);
    }
}
