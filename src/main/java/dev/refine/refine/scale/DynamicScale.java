package dev.refine.refine.scale;

/**
 * Frame-time-driven render-scale controller: keeps the frame load near a target fraction of the
 * budget, downscales on a single over-budget sample and grows back only after sustained headroom.
 * The scale is quantized to {@link #STEP_PERCENT}-point steps down to {@link #MIN_PERCENT}, so
 * only a few distinct resolutions ever exist.
 * Pure logic on CPU timings, independent of the Vulkan scale path that consumes it.
 */
public final class DynamicScale {

    public static final int STEP_PERCENT = 5;
    public static final int MIN_PERCENT = 50;

    /** Downscale when the load exceeds this fraction of the budget. */
    static final double DOWN_LOAD = 0.95;
    /** Load a downscale aims for; the gap to {@link #GROW_LOAD} keeps the scale from oscillating. */
    static final double TARGET_LOAD = 0.86;
    /** Step back up only when the predicted load at the next step still sits under this. */
    static final double GROW_LOAD = 0.97;
    /** Sustained recovery headroom required before each step back up. */
    static final long DWELL_NS = 1_000_000_000L;
    /** A frame longer than this many budgets is a hitch rather than steady load and is not used
     *  as a sample. */
    public static final double HITCH_FACTOR = 4.0;
    /** Samples to skip after a reset before the controller trusts them. */
    public static final int WARMUP_SAMPLES = 30;
    private static final double LOD_RATIO = 1.15;

    /** A sample is usable only when both timings are positive and the frame is not a hitch
     *  (longer than {@link #HITCH_FACTOR} budgets). */
    public static boolean sampleUsable(double frameMs, double budgetMs) {
        // NaN timings fail these comparisons and are rejected.
        return frameMs > 0 && budgetMs > 0 && frameMs <= HITCH_FACTOR * budgetMs;
    }

    /**
     * Snaps the dynamic scaling percentage to the power-of-1.15 reference point it is
     * closest to (log scale: equal steps in detail distance, not percentage), clamped to
     * [{@link #MIN_PERCENT}, 100], so nearby percentages share one LOD bias.
     */
    public static int lodReferencePercent(int percent) {
        int p = Math.max(MIN_PERCENT, Math.min(100, percent));
        // This is the whole number of 1.15 factors between 100 and p. For example, 70 gives
        // log(1.4286) / log(1.15) ≈ 2.55, which rounds to 3, a reference of 100 / 1.52 ≈ 66.
        int steps = (int) Math.round(Math.log(100.0 / p) / Math.log(LOD_RATIO));
        double reference = 100.0 / Math.pow(LOD_RATIO, steps);
        return Math.max(MIN_PERCENT, Math.min(100, (int) Math.round(reference)));
    }

    /**
     * Mipmap LOD bias for sampling the world image at {@code referencePercent}
     * (see {@link #lodReferencePercent}): -0.5 plus the base-2 log of the scale, and a further
     * -0.5 when {@code temporal}, clamped to [-2, -0.5].
     */
    public static float lodBias(int referencePercent, boolean temporal) {
        int p = Math.max(MIN_PERCENT, Math.min(100, referencePercent));
        // Full scale gives -0.5, and 50 percent gives -1.5, or -2.0 with temporal.
        float bias = -0.5f + (float) (Math.log(p / 100.0) / Math.log(2.0));
        if (temporal) bias -= 0.5f;
        return Math.max(-2.0f, Math.min(-0.5f, bias));
    }

    public static final class State {

        /**
         * A negative underSinceNs means no under-budget run is being timed.
         */
        private int percent = 100;
        private long underSinceNs = -1;
        /** Samples still to skip after a reset (see {@link #WARMUP_SAMPLES}). */
        private int warmup = WARMUP_SAMPLES;

        public int percent() { return percent; }

        public void reset() { percent = 100; underSinceNs = -1; warmup = WARMUP_SAMPLES; }

        public boolean warmingUp() { return warmup > 0; }

        /** Counts one sample towards warmup. */
        public void noteSample() { if (warmup > 0) warmup--; }

        /**
         * @param load   frame time / budget of the most recent sample; NaN or <= 0 leaves the
         *               scale unchanged.
         * <p>Shrinking is immediate on a single over-budget sample and jumps straight to the step
         * the load predicts. Growing is gated by the predicted load at the next step, then by a
         * {@link #DWELL_NS} run of consecutive under-budget samples: one out-of-band sample resets
         * the clock.
         */
        public int evaluate(double load, long nowNs, int floorPercent) {
            // The caller's floor is clamped to [MIN_PERCENT, 100]. A floor that has risen above
            // the current percent lifts it at once, even on an unusable load.
            int min = Math.max(MIN_PERCENT, Math.min(100, floorPercent));
            if (percent < min) percent = min;
            int cur = percent;
            // NaN fails "load > 0", so the isNaN test only repeats that check.
            if (!(load > 0) || Double.isNaN(load)) return cur;
            // Equal steps in pixel fraction cost more pixels the smaller the scale: at 50 % a
            // further 5-point step removes 19 % of the render instead of 10 % at 100 %.
            // Shrinking jumps to the step predicted from the load (cost assumed to scale with the
            // pixel count) instead of walking down one step per sample.
            if (load > DOWN_LOAD && cur > min) {
                // The target step is the current percent times the square root of the target over
                // the load, since cost is assumed to scale with pixel count; e.g. load 1.2 at 100
                // gives 100 × √(0.86 / 1.2) ≈ 84.7, floored to 80.
                double fit = cur * Math.sqrt(TARGET_LOAD / load);
                int next = Math.max(min, (int) Math.floor(fit / STEP_PERCENT) * STEP_PERCENT);
                // The result lands between the floor and one step below the current percent, so a
                // load just over DOWN_LOAD still sheds a step.
                next = Math.max(min, Math.min(cur - STEP_PERCENT, next)); // always shed at least one step
                // Keep stepping down while the predicted load at the landing step would let the
                // controller grow straight back, so the largest non-oscillating step is taken.
                while (next > min) {
                    double reached = load * Math.pow((double) next / cur, 2); // cost scales with pixel count
                    // This is the load predicted if the controller later grew one step back from
                    // the landing step. At or above GROW_LOAD it could not grow, so the loop may
                    // go lower.
                    double regrown = reached * Math.pow((double) (next + STEP_PERCENT) / next, 2);
                    if (regrown < GROW_LOAD) break;
                    next -= STEP_PERCENT;
                }
                percent = Math.max(min, next);
                underSinceNs = -1;
            } else if (cur < 100) {
                double grow = (double) (cur + STEP_PERCENT) / cur;
                double predicted = load * grow * grow;
                if (predicted < GROW_LOAD) {
                    // The dwell clock starts at the first qualifying sample and is cleared by any
                    // sample whose prediction fails.
                    if (underSinceNs < 0) underSinceNs = nowNs;
                    if (nowNs - underSinceNs >= DWELL_NS) {
                        // From an off-grid floor the step lands back on the grid.
                        percent = Math.min(100, cur / STEP_PERCENT * STEP_PERCENT + STEP_PERCENT);
                        // Growing again needs another full DWELL_NS of headroom, so growth is at
                        // most one step per second.
                        underSinceNs = nowNs; // restart the clock before the next step.
                    }
                } else underSinceNs = -1;
            } else {
                // At 100 percent with no overload, the clock stays cleared, so recovery timing
                // never carries over from full scale.
                percent = 100;
                underSinceNs = -1;
            }
            // When the floor is not a multiple of STEP_PERCENT, the percent may sit at the floor
            // itself, which invariant() allows.
            if (percent < min) percent = min;

            assert invariant(min) : "dynamic scale out of range: " + percent + " floor " + min;
            return percent;
        }

        /** Valid at every sample boundary: within [floor, 100] and step-quantized (except at the floor). */
        public boolean invariant(int floorPercent) {
            int floor = Math.max(MIN_PERCENT, Math.min(100, floorPercent));
            return percent >= floor && percent <= 100 && (percent % STEP_PERCENT == 0 || percent == floor);
        }
    }

    private DynamicScale() {}
}
