package dev.refine.refine.core;

/**
 * Section-ordering helpers for packed keys.
 *
 * <p>Packed as unsigned fields, negative coordinates sort above non-negative ones, so a range
 * crossing zero splits into two ascending segments: the non-negative part first, then the
 * negative part.
 */
public final class UnsignedRangeOrder {

    private UnsignedRangeOrder() {
    }

    /** Cell count up to which the direct-address path is always preferred. */
    public static final int DIRECT_FLOOR = 16;

    /** Cell cap for the direct-address path, and the stored-key count needed above the floor. */
    public static final int DIRECT_CAP = 64;

    /** How many ascending segments the range {@code [lo, hi]} occupies in key order. */
    public static int segments(int lo, int hi) {
        if (lo > hi) return 0;
        // A range that crosses zero is split into 0..hi followed by lo..-1, in unsigned key order.
        return lo < 0 && hi >= 0 ? 2 : 1;
    }

    /** Inclusive start of segment {@code index} (0 .. segments - 1) for range {@code [lo, hi]}. */
    public static int segmentStart(int lo, int hi, int index) {
        return lo < 0 && hi >= 0 && index == 0 ? 0 : lo;
    }

    /** Inclusive end of segment {@code index} for range {@code [lo, hi]}. */
    public static int segmentEnd(int lo, int hi, int index) {
        return lo < 0 && hi >= 0 && index == 1 ? -1 : hi;
    }

    /** Whether {@code [lo, hi]} fits a {@code bits}-wide signed field. */
    public static boolean fits(int lo, int hi, int bits) {
        // Needs bits in 1..31; for example bits = 4 allows -8..7.
        int min = -(1 << (bits - 1));
        int max = (1 << (bits - 1)) - 1;
        return lo >= min && hi <= max;
    }

    /**
     * Whether the direct-address grid should be used: always up to {@link #DIRECT_FLOOR} cells, and up
     * to {@link #DIRECT_CAP} cells when at least {@link #DIRECT_CAP} keys are stored.
     */
    public static boolean preferDirect(int minY, int maxY, int minZ, int maxZ, int storedKeys) {
        if (maxY < minY || maxZ < minZ) return false;
        // Long arithmetic keeps the product from overflowing for wide int ranges.
        long cells = (long) maxY - minY + 1L;
        cells *= (long) maxZ - minZ + 1L;
        if (cells <= DIRECT_FLOOR) return true;
        return cells <= DIRECT_CAP && storedKeys >= DIRECT_CAP;
    }
}
