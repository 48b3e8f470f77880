// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerChunkCache (host program; see README).
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

/** The server level's loaded chunks, with the generator and noise state its terrain comes from. */
public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final Long2ObjectMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, RandomState randomState) {
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
    }

    public ChunkGenerator m_8481_() {
        return generator;
    }

    public RandomState m_214994_() {
        return randomState;
    }

    /** A loaded chunk; with {@code load}, a missing chunk is generated and kept. */
    @Override
    public synchronized LevelChunk m_7587_(int x, int z, ChunkStatus status, boolean load) {
        long key = ChunkPos.m_45589_(x, z);
        LevelChunk chunk = chunks.get(key);
        // The status argument is ignored; Minecraft returns a chunk only once it has reached that
        // status.
        if (chunk == null && load) {
            chunk = new LevelChunk(level, new ChunkPos(x, z));
            generator.generate(chunk, randomState);
            chunks.put(key, chunk);
        }
        return chunk;
    }
}
