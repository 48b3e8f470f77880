package dev.refine.refine.lod;

import java.util.Arrays;

/**
 * A terrain sample: four longs per column, packed and unpacked by the accessors below.
 *
 * <p><b>Word 0</b> {@code 15:0} height, {@code 31:16} top state, {@code 47:32} under state,
 * {@code 49:48} src, bit 50 water, bit 51 legacy, bit 52 void, bit 53 snow, {@code 58:54} under depth,
 * {@code 62:59} block light.
 *
 * <p><b>Word 1</b> {@code 23:0} tint, {@code 39:24} deep state, {@code 47:40} water depth,
 * {@code 63:48} plant state.
 *
 * <p><b>Word 2</b> {@code 15:0} canopy state, {@code 23:16} canopy top above the height,
 * {@code 31:24} canopy thickness, {@code 55:32} canopy tint.
 *
 * <p><b>Word 3</b> {@code 23:0} water tint, {@code 47:24} plant tint, {@code 55:48} plant height.
 *
 * <p>Unknown is {@code src 0}, so zeroed storage reads as unknown.
 */
final class LodSample {

    /** Longs per column. */
    static final int W = 4;

    /** Unknown column: the default storage state. */
    static final int SRC_NONE = 0;
    /** Source tag: generated. */
    static final int SRC_GEN = 1;
    /** Source tag: real world data. */
    static final int SRC_REAL = 2;

    /** Column has water above its height. */
    static final long WATER = 1L << 50;
    /** Legacy flag. */
    static final long LEGACY = 1L << 51;
    /** Void column: no solid surface. */
    static final long VOID = 1L << 52;
    /** Surface snow cover. */
    static final long SNOW = 1L << 53;

    private LodSample() {}

    /**
     * The cast sign-extends, so a stored 0xFFF0 reads back as -16; heights range -32768..32767.
     */
    static int height(long w0) { return (short) w0; }
    static int top(long w0) { return (int) (w0 >>> 16 & 0xFFFF); }
    static int under(long w0) { return (int) (w0 >>> 32 & 0xFFFF); }
    static int src(long w0) { return (int) (w0 >>> 48 & 3); }
    static boolean water(long w0) { return (w0 & WATER) != 0; }
    static boolean legacy(long w0) { return (w0 & LEGACY) != 0; }
    static boolean snow(long w0) { return (w0 & SNOW) != 0; }
    static int underDepth(long w0) { return (int) (w0 >>> 54 & 31); }
    static int blockLight(long w0) { return (int) (w0 >>> 59 & 15); }

    /** Known and not void. */
    static boolean solid(long w0) { return src(w0) != SRC_NONE && (w0 & VOID) == 0; }

    static int tint(long w1) { return (int) (w1 & 0xFFFFFF); }
    static int deep(long w1) { return (int) (w1 >>> 24 & 0xFFFF); }
    /** Water column depth in blocks. */
    static int waterDepth(long w1) { return (int) (w1 >>> 40 & 0xFF); }
    /** Surface plant id, 0 = none. */
    static int plant(long w1) { return (int) (w1 >>> 48 & 0xFFFF); }

    /** Canopy state id, 0 = none. */
    static int canopy(long w2) { return (int) (w2 & 0xFFFF); }
    /** Canopy top relative to the column height. */
    static int canopyTop(long w2) { return (int) (w2 >>> 16 & 0xFF); }
    static int canopyThick(long w2) { return (int) (w2 >>> 24 & 0xFF); }
    static int canopyTint(long w2) { return (int) (w2 >>> 32 & 0xFFFFFF); }

    static int waterTint(long w3) { return (int) (w3 & 0xFFFFFF); }
    static int plantTint(long w3) { return (int) (w3 >>> 24 & 0xFFFFFF); }
    /** Plant height in blocks; 0 when there is no plant. */
    static int plantHeight(long w3) { return (int) (w3 >>> 48 & 0xFF); }

    /** Unpacked form of one column. */
    static final class Column {
        int src;
        int height;
        int top;
        int under;
        int underDepth;
        int deep;
        int tint = 0xFFFFFF;
        int blockLight;
        boolean snow;
        boolean isVoid;
        boolean legacy;
        int waterDepth;
        int waterTint = 0xFFFFFF;
        int canopy;
        int canopyTop;
        int canopyThick;
        int canopyTint = 0xFFFFFF;
        int plant;
        int plantTint = 0xFFFFFF;
        int plantHeight;

        /** @return this, cleared to {@code src}. */
        Column reset(int src) {
            this.src = src; height = 0; top = 0; under = 0; underDepth = 0; deep = 0;
            tint = 0xFFFFFF; blockLight = 0; snow = false; isVoid = false; legacy = false;
            waterDepth = 0; waterTint = 0xFFFFFF;
            canopy = 0; canopyTop = 0; canopyThick = 0; canopyTint = 0xFFFFFF;
            plant = 0; plantTint = 0xFFFFFF; plantHeight = 0;
            return this;
        }

        void write(long[] d, int i) {
            int b = i * W;
            // Height is masked to 16 bits, so values outside the short range wrap.
            d[b] = (height & 0xFFFFL)
                    | ((long) (top & 0xFFFF) << 16)
                    | ((long) (under & 0xFFFF) << 32)
                    | ((long) (src & 3) << 48)
                    | (waterDepth > 0 ? WATER : 0) | (legacy ? LEGACY : 0)
                    | (isVoid ? VOID : 0) | (snow ? SNOW : 0)
                    | ((long) Math.min(31, Math.max(0, underDepth)) << 54)
                    | ((long) (blockLight & 15) << 59);
            d[b + 1] = (tint & 0xFFFFFFL)
                    | ((long) (deep & 0xFFFF) << 24)
                    | ((long) Math.min(255, Math.max(0, waterDepth)) << 40)
                    | ((long) (plant & 0xFFFF) << 48);
            // A canopy without positive top and thickness is dropped entirely.
            boolean leaves = canopy != 0 && canopyTop > 0 && canopyThick > 0;
            d[b + 2] = leaves
                    ? (canopy & 0xFFFFL)
                            | ((long) Math.min(255, canopyTop) << 16)
                            | ((long) Math.min(255, canopyThick) << 24)
                            | ((long) (canopyTint & 0xFFFFFF) << 32)
                    : 0L;
            // A present plant is at least one block high.
            int plantHeight = plant != 0 ? Math.max(1, Math.min(255, this.plantHeight)) : 0;
            d[b + 3] = (waterTint & 0xFFFFFFL)
                    | ((long) (plantTint & 0xFFFFFF) << 24)
                    | ((long) plantHeight << 48);
        }

        Column read(long[] d, int i) {
            int b = i * W;
            long w0 = d[b], w1 = d[b + 1], w2 = d[b + 2], w3 = d[b + 3];
            src = src(w0); height = height(w0); top = top(w0); under = under(w0);
            underDepth = underDepth(w0); blockLight = blockLight(w0);
            snow = snow(w0); isVoid = (w0 & VOID) != 0; legacy = legacy(w0);
            tint = tint(w1); deep = deep(w1); waterDepth = water(w0) ? waterDepth(w1) : 0; plant = plant(w1);
            canopy = canopy(w2); canopyTop = canopyTop(w2); canopyThick = canopyThick(w2); canopyTint = canopyTint(w2);
            waterTint = waterTint(w3); plantTint = plantTint(w3); plantHeight = plantHeight(w3);
            return this;
        }
    }

    static void writeVoid(long[] d, int i, int src, int minY) {
        int b = i * W;
        // A void column keeps minY as its height and zeroes every other word.
        d[b] = (minY & 0xFFFFL) | ((long) (src & 3) << 48) | VOID;
        d[b + 3] = d[b + 2] = d[b + 1] = 0;
    }

    static boolean unknown(long[] d, int i) {
        return src(d[i * W]) == SRC_NONE;
    }

    /** Resets one column to unknown. */
    static void clear(long[] d, int i) {
        int b = i * W;
        d[b + 3] = d[b + 2] = d[b + 1] = d[b] = 0L;
    }

    /**
     * Picks one column of an {@code s*s} block of a 16-wide grid to stand for the whole block.
     *
     * <p>Placement is the majority surface key (ties go to the corner column's key), then the median
     * height among those columns, then the column with the most canopy, snow and plant.
     *
     * @return the chosen column index, or -1 when every column is unknown.
     */
    static int representative(long[] d, int x0, int z0, int s) {
        int n = 0;
        int cornerKey = Integer.MIN_VALUE;
        int[][] scratch = SCRATCH.get();
        int[] keys = scratch[0], cols = scratch[1];
        for (int z = z0; z < z0 + s; z++) {
            for (int x = x0; x < x0 + s; x++) {
                // Index is z*16+x, so x0+s and z0+s must not exceed 16; the 256-long scratch
                // arrays rely on this.
                int c = z << 4 | x;
                if (unknown(d, c)) continue;
                keys[n] = surface(d, c);
                cols[n++] = c;
                if (x == x0 && z == z0) cornerKey = keys[n - 1];
            }
        }
        if (n == 0) return -1;
        // The majority surface key; an exact tie falls to the corner column's key.
        int bestKey = keys[0], bestCount = 0;
        for (int a = 0; a < n; a++) {
            int count = 0;
            for (int b = 0; b < n; b++) if (keys[b] == keys[a]) count++;
            // A candidate only replaces the leader on a higher count, or on an equal count when it
            // carries the corner's key.
            if (count > bestCount || (count == bestCount && keys[a] == cornerKey)) {
                bestKey = keys[a];
                bestCount = count;
            }
        }
        // Within it, the median height.
        int[] heights = scratch[2];
        int m = 0;
        for (int a = 0; a < n; a++) if (keys[a] == bestKey) heights[m++] = height(d[cols[a] * W]);
        // Exactly bestCount heights were collected, so only that prefix is sorted.
        Arrays.sort(heights, 0, bestCount);
        // The lower middle is taken: heights 60, 62, 64, 70 give index 1, i.e. 62.
        int median = heights[(bestCount - 1) / 2];
        // Among the median-height columns, prefer canopy with a plant, then the highest and thickest
        // canopy, then snow, then a plant.
        int best = cols[0], bestScore = -1;
        for (int a = 0; a < n; a++) {
            int c = cols[a];
            if (keys[a] != bestKey || height(d[c * W]) != median) continue;
            long w0 = d[c * W], w1 = d[c * W + 1], w2 = d[c * W + 2];
            // The plant bonus at bit 24 outranks everything; canopy top fills bits 12..19 and
            // thickness bits 4..11, so top outranks thickness. On equal scores the first column in
            // scan order wins.
            int score = (canopy(w2) != 0 && plant(w1) != 0 ? 1 << 24 : 0)
                    | canopyTop(w2) << 12 | canopyThick(w2) << 4
                    | (snow(w0) ? 2 : 0) | (plant(w1) != 0 ? 1 : 0);
            if (score > bestScore) {
                bestScore = score;
                best = c;
            }
        }
        return best;
    }

    // Per-thread scratch for representative() and downsample().
    private static final ThreadLocal<int[][]> SCRATCH =
            ThreadLocal.withInitial(() -> new int[][] {new int[256], new int[256], new int[256]});

    /**
     * The column class key: -1 for void, {@code 0x20000 | canopy} for a canopied column,
     * {@code 0x10000} for water, else the top state.
     */
    private static int surface(long[] d, int c) {
        long w0 = d[c * W], w2 = d[c * W + 2];
        if ((w0 & VOID) != 0) return -1;
        if (canopy(w2) != 0) return 0x20000 | canopy(w2);
        if (water(w0)) return 0x10000;
        return top(w0);
    }

    /** Copies one column between stores; false when the 4 words already hold it. */
    static boolean copy(long[] from, int i, long[] to, int j) {
        int a = i * W, b = j * W;
        if (from[a] == to[b] && from[a + 1] == to[b + 1]
                && from[a + 2] == to[b + 2] && from[a + 3] == to[b + 3]) return false;
        System.arraycopy(from, a, to, b, W);
        return true;
    }

    /**
     * Collapses an {@code s*s} block into one column at {@code dst}: the {@link #representative}
     * column, with snow and canopy aggregated over the known columns sharing its surface key.
     *
     * @return false for the all-unknown block or when the target already holds the result.
     */
    static boolean downsample(long[] from, int x0, int z0, int s, long[] to, int dst) {
        int rep = representative(from, x0, z0, s);
        if (rep < 0) return false;
        int a = rep * W, b = dst * W;
        long w0 = from[a], w1 = from[a + 1], w2 = from[a + 2], w3 = from[a + 3];
        // A 1x1 block, void columns and legacy columns are copied unchanged.
        if (s > 1 && solid(w0) && !legacy(w0)) {
            int baseH = height(w0);
            int cls = surface(from, rep);
            int snowVotes = 0, votes = 0;
            int plantId = 0, plantH = 0, plantTint = 0xFFFFFF;
            int[][] scratch = SCRATCH.get();
            // The scratch rows are reused here; representative() has already finished with them.
            int[] tops = scratch[0], bots = scratch[1];
            int nTops = 0;
            for (int z = z0; z < z0 + s; z++) for (int x = x0; x < x0 + s; x++) {
                int c = z << 4 | x;
                if (unknown(from, c) || surface(from, c) != cls) continue;
                votes++;
                long cw0 = from[c * W], cw1 = from[c * W + 1], cw2 = from[c * W + 2], cw3 = from[c * W + 3];
                if (snow(cw0)) snowVotes++;
                int ch = height(cw0);
                if (canopy(cw2) != 0) {
                    int absTop = ch + canopyTop(cw2);
                    // The canopy bottom is never put below the column's own ground.
                    int absBot = Math.max(ch, absTop - canopyThick(cw2));
                    tops[nTops] = absTop;
                    bots[nTops++] = absBot;
                    int p = plant(cw1);
                    // The first canopied column with a plant supplies the trunk.
                    if (p != 0 && plantId == 0) {
                        plantId = p;
                        plantH = Math.max(1, absBot - baseH);
                        plantTint = plantTint(cw3);
                    }
                }
            }
            // Snow when at least a quarter of the matching columns have it.
            if (snowVotes * 4 >= votes && votes > 0) w0 |= SNOW;
            if (nTops > 0 && canopy(w2) != 0) {
                Arrays.sort(tops, 0, nTops);
                Arrays.sort(bots, 0, nTops);
                // Upper quartile of the tops, lower quartile of the bottoms.
                int absTop = tops[nTops * 3 >> 2];
                int absBot = bots[nTops >> 2];
                int relTop = Math.min(255, Math.max(1, absTop - baseH));
                // Thickness is at least 1 and never exceeds the relative top.
                int relThick = Math.min(relTop, Math.max(1, absTop - Math.max(baseH, absBot)));
                // Canopy id and tint are kept; only the top and thickness bytes are replaced.
                w2 = (w2 & ~0xFFFF_0000L) | ((long) relTop << 16) | ((long) relThick << 24);
                // At small steps a plantless representative takes the trunk found above.
                if (plant(w1) == 0 && plantId != 0 && s <= 2) {
                    w1 = (w1 & 0x0000_FFFF_FFFF_FFFFL) | ((long) (plantId & 0xFFFF) << 48);
                    // The water tint in bits 0..23 is kept; plant tint and height are replaced.
                    w3 = (w3 & 0x00FF_FFFF) | ((long) (plantTint & 0xFFFFFF) << 24)
                            | ((long) Math.min(255, plantH) << 48);
                }
            }
        }
        // Reporting no change lets callers skip work when the target already holds the result.
        if (to[b] == w0 && to[b + 1] == w1 && to[b + 2] == w2 && to[b + 3] == w3) return false;
        to[b] = w0; to[b + 1] = w1; to[b + 2] = w2; to[b + 3] = w3;
        return true;
    }

    // -- color math ------------------------------------------------------------------------------

    static int mul(int rgb, int tint) {
        // The +127 rounds to nearest: 255*255 gives 255, and 128*128 gives (16384+127)/255 = 64.
        int r = ((rgb >> 16 & 0xFF) * (tint >> 16 & 0xFF) + 127) / 255;
        int g = ((rgb >> 8 & 0xFF) * (tint >> 8 & 0xFF) + 127) / 255;
        int b = ((rgb & 0xFF) * (tint & 0xFF) + 127) / 255;
        return r << 16 | g << 8 | b;
    }

    static int mix(int a, int b, float t) {
        // t = 0 yields a, t = 1 yields b; the channels are interpolated separately.
        int r = Math.round((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * t);
        int g = Math.round((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * t);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return r << 16 | g << 8 | bl;
    }

    static int scale(int rgb, float k) {
        // Only the upper bound is clamped, so k > 1 saturates at 255.
        int r = Math.min(255, Math.round((rgb >> 16 & 0xFF) * k));
        int g = Math.min(255, Math.round((rgb >> 8 & 0xFF) * k));
        int b = Math.min(255, Math.round((rgb & 0xFF) * k));
        return r << 16 | g << 8 | b;
    }

    /** Alpha the water colour is blended over the floor with. */
    static final float WATER_ALPHA = 0.7058824F;

    /** Floor colour darkened for the water depth above it, then blended with the water colour. */
    static int water(int floorRgb, int waterRgb, int depth) {
        return mix(scale(floorRgb, underwaterLight(depth)), waterRgb, WATER_ALPHA);
    }

    /** Brightness under {@code depth} blocks of water, relative to full light. */
    static float underwaterLight(int depth) {
        // Depth 0 gives 1.0; depth 15 or more gives lightCurve(0)/lightCurve(15) = 0.
        return lightCurve(Math.max(0, 15 - Math.max(0, depth))) / lightCurve(15);
    }

    /** Brightness curve for a light level 0..15. */
    static float lightCurve(int level) {
        float f = level / 15.0f;
        // Level 15 gives f = 1, b = 1 and lifted = 1, so the result is 1; level 0 gives 0.
        float b = f / (4.0f - 3.0f * f);
        float lifted = 1.0f - (float) Math.pow(1.0f - b, 4.0);
        return b + (lifted - b) * 0.5f;
    }
}
