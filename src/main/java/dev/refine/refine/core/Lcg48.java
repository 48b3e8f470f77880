package dev.refine.refine.core;

/**
 * Model of the 48-bit linear congruential generator behind {@link java.util.Random}, so its states
 * can be computed without instantiating a generator.
 */
public final class Lcg48 {

    private Lcg48() {}

    public static final long MULTIPLIER = 0x5DEECE66DL;
    public static final long INCREMENT = 0xBL;
    public static final long MASK = (1L << 48) - 1;

    /** {@code Random#setSeed}: the constructor seed's scramble. */
    public static long scramble(long seed) {
        // XOR with the multiplier and keep 48 bits, as the setSeed method of java.util.Random
        // does.
        return (seed ^ MULTIPLIER) & MASK;
    }

    /** One LCG step; the multiply wraps at 64 bits. */
    public static long step(long state) {
        return (state * MULTIPLIER + INCREMENT) & MASK;
    }

    /** The {@code bits} most significant bits of {@code state}; {@code bits} in 1..32. */
    public static int bits(long state, int bits) {
        // Arithmetic shift of a 48-bit masked value; with bits = 32 the cast keeps the signed top
        // 32 bits.
        return (int) (state >> (48 - bits));
    }
}
