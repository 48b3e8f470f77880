package dev.refine.refine.core;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/**
 * Direct-mapped cache of biome holders keyed by quart position. Each entry remembers the generation
 * it was written in; after {@link #invalidate()} older entries are treated as missing.
 */
public final class BiomeQuartCache {

    public static final boolean DISABLED = Boolean.getBoolean("refine.dev.legacyBiomeCache");
    /**
     * Must stay a power of two matching the 54-bit shift in slot, since 64 - 54 = 10 bits gives
     * indices 0..1023.
     */
    private static final int SIZE = 1024;
    private static int generation = 1;

    public static void invalidate() {
        generation++; // entries written before this no longer match
    }

    public static int generation() {
        return generation;
    }

    private final long[] keys = new long[SIZE];
    private final int[] generations = new int[SIZE];
    private final Object[] values = new Object[SIZE];

    private static long key(int x, int y, int z) {
        // Each coordinate keeps its low 21 bits, so coordinates that differ by a multiple of 2^21
        // share a key.
        return (long) (x & 0x1FFFFF) << 42 | (long) (y & 0x1FFFFF) << 21 | (long) (z & 0x1FFFFF);
    }

    private static int slot(long key) {
        // A Fibonacci multiplicative hash; the top ten bits of the product pick the slot.
        return (int) ((key * 0x9E3779B97F4A7C15L) >>> 54);
    }

    public Holder<Biome> get(int x, int y, int z) {
        long key = key(x, y, z);
        int i = slot(key);
        // A colliding key overwrites the slot, so a miss returns null and the caller must
        // recompute.
        return generations[i] == generation && keys[i] == key ? (Holder<Biome>) values[i] : null;
    }

    public void put(int x, int y, int z, Holder<Biome> biome) {
        long key = key(x, y, z);
        int i = slot(key);
        keys[i] = key;
        generations[i] = generation;
        values[i] = biome;
    }
}
