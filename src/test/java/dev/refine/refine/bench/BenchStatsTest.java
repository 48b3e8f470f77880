package dev.refine.refine.bench;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class BenchStatsTest {
    private static float[] frames(int n, float ms) {
        float[] f = new float[n];
        Arrays.fill(f, ms);
        return f;
    }

    @Test
    void lowsAverageTheSlowestFramesAndStuttersPassTheFlooredThreshold() {
        // 990 frames at 10 ms, 10 at 40 ms: the 1 % low is the ten 40 ms frames, the stutter
        // threshold is max(2 × 10, 25) = 25 ms.
        float[] f = frames(1000, 10);
        for (int i = 0; i < 10; i++) f[i * 100] = 40;
        BenchStats s = BenchStats.of(f, 1000, 1000.0 / 60);
        // Total time is 990 × 10 + 10 × 40 = 10300 ms for 1000 frames.
        assertEquals(1000 * 1000.0 / 10300, s.avgFps(), 1e-9);
        // 1% of 1000 frames is the ten 40 ms frames, so 25 fps; the 0.1% low is the single slowest
        // frame, also 40 ms.
        assertEquals(25.0, s.low1Fps(), 1e-9);
        assertEquals(25.0, s.low01Fps(), 1e-9);
        assertEquals(10.0, s.medianMs());
        assertEquals(10.0, s.p99Ms());
        assertEquals(40.0, s.maxMs());
        assertEquals(10, s.stutters());
        // The 10 frames at 40 ms go over the 16.7 ms budget, leaving 990 of 1000 within it.
        assertEquals(0.99, s.budgetShare(), 1e-9);

        // A slow median raises the threshold to twice the median: 30 ms is no stutter at a 20 ms
        // median, 45 ms is.
        float[] slow = frames(100, 20);
        slow[0] = 30;
        slow[1] = 45;
        // Without a budget, the share of frames within budget is reported as -1.
        BenchStats t = BenchStats.of(slow, 100);
        // The threshold is max(2 × 20, 25) = 40 ms.
        assertEquals(1, t.stutters());
        assertEquals(-1.0, t.budgetShare());
        // Fewer than 100 frames still take one frame for each low.
        assertEquals(1000.0 / 45, t.low1Fps(), 1e-9);
    }

    @Test
    void nothingMeasuredIsEmpty() {
        // Four frames of 0 ms, or a count of 0, measure nothing and give the shared EMPTY.
        assertSame(BenchStats.EMPTY, BenchStats.of(new float[4], 4));
        assertSame(BenchStats.EMPTY, BenchStats.of(frames(4, 5), 0));
        // A count larger than the array is limited to the array's length.
        assertEquals(4, BenchStats.of(frames(4, 5), 10).frames());
        assertEquals(20.0, BenchStats.gainPercent(120, 100), 1e-9);
        // A zero baseline gives 0 instead of dividing by zero.
        assertEquals(0.0, BenchStats.gainPercent(120, 0));
    }
}
