package dev.refine.refine.ui;

import java.util.Arrays;

/** Rolling frame-history window. */
public final class FrameWindow {

    public static final long AVG_NS = 1_000_000_000L; // 1 s rolling average
    public static final long LOW_NS = 5_000_000_000L; // 5 s rolling 1%/0.1% lows

    private final int capacity;
    private final long[] end;
    private final float[] ms;
    private final float[] scratch;
    private int head;
    private int count;

    public FrameWindow(int capacity) {
        this.capacity = capacity;
        this.end = new long[capacity];
        this.ms = new float[capacity];
        this.scratch = new float[capacity];
    }

    /** Record a frame ending at nowNs that took frameMs. */
    public void add(long nowNs, float frameMs) {
        // Rejects zero, negative and NaN frame times.
        if (!(frameMs > 0f)) return;
        end[head] = nowNs;
        ms[head] = frameMs;
        // When the buffer is full, the oldest entry is overwritten.
        head = (head + 1) % capacity;
        if (count < capacity) count++;
    }

    public void clear() {
        // Only count is reset. Stale entries stay in the arrays but are unreachable, because every
        // scan stops at count.
        count = 0;
    }

    public static final class Stats {
        /** Rolling average over the last AVG_NS. */
        public double fps;
        /** Percentile lows over the last LOW_NS. */
        public double low1;
        public double low01;
        /** Rolling average frame time (ms) over the last AVG_NS — matches fps. */
        public double avgMs;
        /** Frames in the AVG_NS window (the fps average's sample count). */
        public int frames;
    }

    /** Fill {@code out} from the window as of nowNs. Does not allocate. */
    public void compute(long nowNs, Stats out) {
        out.fps = out.low1 = out.low01 = out.avgMs = 0;
        out.frames = 0;
        double avgSum = 0;
        int avgFrames = 0;
        int lowFrames = 0;
        for (int i = 0; i < count; i++) {
            // floorMod keeps the index in range when head-1-i goes negative.
            int k = Math.floorMod(head - 1 - i, capacity); // newest backward
            long age = nowNs - end[k];
            // The early break assumes add() was called with non-decreasing nowNs.
            if (age > LOW_NS) break; // frames are ordered; the rest is older
            scratch[lowFrames++] = ms[k];
            if (age <= AVG_NS) {
                avgSum += ms[k];
                avgFrames++;
            }
        }
        if (avgFrames > 0 && avgSum > 0) {
            // fps is frames over summed frame time, not a frame count per second: 3 frames
            // totalling 50 ms gives 60 fps.
            out.fps = avgFrames * 1000.0 / avgSum;
            out.avgMs = avgSum / avgFrames;
            out.frames = avgFrames;
        }
        if (lowFrames > 0) {
            Arrays.sort(scratch, 0, lowFrames);
            out.low1 = low(lowFrames, 0.01);
            out.low01 = low(lowFrames, 0.001);
        }
    }

    /** fps from the slowest {@code share} of the samples (1% low = slowest 1%). */
    private double low(int n, double share) {
        // Always uses at least one sample. With 300 frames, 1% takes the 3 slowest and 0.1% takes
        // the single slowest, which sit at the end of the ascending sort.
        int c = Math.max(1, (int) Math.floor(n * share));
        double sum = 0;
        for (int i = n - c; i < n; i++) sum += scratch[i];
        return sum > 0 ? c * 1000.0 / sum : 0;
    }
}
