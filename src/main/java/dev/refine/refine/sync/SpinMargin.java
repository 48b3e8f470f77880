package dev.refine.refine.sync;

import java.util.Arrays;

/**
 * FramePacer's adaptive spin margin.
 *
 * <p>The margin is sized from the 98th percentile of recent oversleeps, not the max,
 * so a single scheduling spike does not inflate every subsequent frame's spin. The
 * result is clamped to [floor, cap]; the cap bounds worst-case spinning on one core.
 * A rolling window lets the margin shrink again after bursts.
 */
final class SpinMargin {

    private static final int WINDOW = 256;
    private static final int MIN_SAMPLES = 32;
    private static final double QUANTILE = 0.98;
    private static final long SLACK_NANOS = 100_000L; // 100 us

    private final long floorNanos;
    private final long capNanos;
    private final long[] oversleeps = new long[WINDOW];
    private final long[] sorted = new long[WINDOW];

    private long recorded;
    private long marginNanos;

    SpinMargin(long floorNanos, long capNanos) {
        this.floorNanos = floorNanos;
        this.capNanos = capNanos;
        // Starts at the cap so that early frames spin the longest until 32 samples exist.
        this.marginNanos = capNanos; // start assuming the worst until data proves otherwise
    }

    long margin() {
        return marginNanos;
    }

    /** Record one sleep wake: how far past the wake target the thread actually resumed. */
    void record(long wakeAt, long wokeAt) {
        // Ring buffer of the last 256 samples. An early wake is stored as 0.
        oversleeps[(int) (recorded % WINDOW)] = Math.max(0L, wokeAt - wakeAt);
        recorded++;
        // Recompute every 16 samples, once enough samples exist.
        if (recorded >= MIN_SAMPLES && (recorded & 0xF) == 0L) {
            int filled = (int) Math.min(recorded, WINDOW);
            System.arraycopy(oversleeps, 0, sorted, 0, filled);
            Arrays.sort(sorted, 0, filled);
            // With a full window, index (int)(256*0.98)=250 is the 251st smallest sample. With 32
            // samples the index is clamped to 31, the largest. Adds 100 µs of slack before the
            // clamp.
            long wanted = sorted[Math.min(filled - 1, (int) (filled * QUANTILE))] + SLACK_NANOS;
            marginNanos = Math.max(floorNanos, Math.min(capNanos, wanted));
        }
    }
}
