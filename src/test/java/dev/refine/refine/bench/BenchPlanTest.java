package dev.refine.refine.bench;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BenchPlanTest {
    @Test
    void warmupSettlesOnlyAfterTwoQuietTurnsAndEndsAtTheCap() {
        // At exactly 1.0 s since the builders were busy the warmup settles; 0.9 s is not enough.
        assertTrue(BenchPlan.settled(2, 1.0, 0, false));
        assertFalse(BenchPlan.settled(1, 9.0, 0, false));  // too few turns
        assertFalse(BenchPlan.settled(3, 0.9, 0, false));  // builders busy within the last second
        assertFalse(BenchPlan.settled(3, 9.0, 1, false));  // horizon still filling in
        assertFalse(BenchPlan.settled(3, 9.0, 0, true));   // an overlay is up
        // A true second argument ends the warmup at once; otherwise it ends at 8 turns, not 7.
        assertTrue(BenchPlan.settleEnds(2, true));
        assertFalse(BenchPlan.settleEnds(7, false));
        assertTrue(BenchPlan.settleEnds(8, false));
        // The spin keeps the fractional turn: 10 s is a quarter past one turn.
        assertEquals(100f, BenchPlan.yaw(10f, 10.0), 1e-4);
    }

    @Test
    void columnsFollowTheNamedOrderOrAllConfigs() {
        // Columns come back by index, starting from -1; spaces after the commas are ignored.
        assertEquals(1, PresetBenchmark.nextColumn(-1, "low, high"));
        assertEquals(3, PresetBenchmark.nextColumn(1, "low, high"));
        assertEquals(-1, PresetBenchmark.nextColumn(3, "low, high"));
        // Unknown names and repeats are skipped; nothing usable runs every config in order.
        assertEquals(4, PresetBenchmark.nextColumn(-1, "max,smart,smart"));
        assertEquals(-1, PresetBenchmark.nextColumn(4, "max,smart,smart"));
        assertEquals(0, PresetBenchmark.nextColumn(-1, "max"));
        // Running every config in order ends after column 4.
        assertEquals(-1, PresetBenchmark.nextColumn(4, ""));
    }
}
