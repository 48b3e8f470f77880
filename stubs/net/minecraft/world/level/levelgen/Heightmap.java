// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.Heightmap (host program; see README).
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Per column of a chunk, the first free y above the highest block of a kind. */
public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    private final int[] data = new int[256];

    /** A heightmap of a chunk with no blocks yet: every column is free from the bottom up. */
    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        java.util.Arrays.fill(data, chunk.m_141937_());
    }

    private int scanDown(int x, int fromY, int z) {
        for (int y = fromY; y >= chunk.m_141937_(); y--) {
            if (type.isOpaque.test(chunk.getBlockState(x, y, z))) return y + 1;
        }
        return chunk.m_141937_();
    }

    public int getFirstAvailable(int x, int z) {
        return data[z << 4 | x];
    }

    /** Keeps the column current after the block at local (x, z), height y became {@code state}. */
    public void update(int x, int y, int z, BlockState state) {
        // Void here; vanilla's says whether the column changed.
        int first = data[z << 4 | x];
        if (type.isOpaque.test(state)) {
            if (y >= first) data[z << 4 | x] = y + 1;
        } else if (y == first - 1) {
            data[z << 4 | x] = scanDown(x, y - 1, z);
        }
    }

    /**
     * Vanilla also has WORLD_SURFACE_WG, OCEAN_FLOOR and MOTION_BLOCKING_NO_LEAVES.
     */
    public enum Types {
        /** Any block but air. */
        WORLD_SURFACE(state -> !state.m_60795_()),
        /** Blocks that stop motion, as generation sees the ocean floor. */
        OCEAN_FLOOR_WG(BlockState::blocksMotion),
        /** Blocks that stop motion, and any fluid. */
        MOTION_BLOCKING(state -> state.blocksMotion() || !state.m_60819_().m_76178_());

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }
    }
}
