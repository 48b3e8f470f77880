package dev.refine.refine.lod;

import it.unimi.dsi.fastutil.HashCommon;

import java.util.function.IntBinaryOperator;

/**
 * Small direct-mapped memo of column heights for one thread. Each slot keeps the full column key
 * and the height exactly as the source returned it; a colliding column replaces the slot.
 */
final class LodHeightCache {
    private static final int BITS = 12;
    private static final int MASK = (1 << BITS) - 1;

    private final IntBinaryOperator source;
    private final int[] xs = new int[1 << BITS];
    private final int[] zs = new int[1 << BITS];
    private final int[] heights = new int[1 << BITS];
    /**
     * filled tells an empty slot from column (0, 0), whose zeroed key fields would otherwise match
     * it.
     */
    private final boolean[] filled = new boolean[1 << BITS];

    LodHeightCache(IntBinaryOperator source) {
        this.source = source;
    }

    /** The source's height at block column (x, z), computed once per slot occupancy. */
    int height(int x, int z) {
        // Both coordinates go into one long and are mixed before masking, so nearby columns spread
        // over all 4096 slots instead of crowding a few.
        int i = (int) HashCommon.mix(((long) x << 32) | (z & 0xFFFFFFFFL)) & MASK;
        // Both x and z are compared, because two columns can share a slot.
        if (filled[i] && xs[i] == x && zs[i] == z) return heights[i];
        int h = source.applyAsInt(x, z);
        xs[i] = x;
        zs[i] = z;
        heights[i] = h;
        filled[i] = true;
        return h;
    }
}
