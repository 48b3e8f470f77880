package dev.refine.refine.scale;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DynamicScaleTest {
    /**
     * evaluate takes the load, the time in nanoseconds and the floor percent.
     */
    private static final long S = 1_000_000_000L;

    @Test
    void overloadJumpsToThePredictedStepAndHeadroomGrowsOneStepPerSecond() {
        DynamicScale.State state = new DynamicScale.State();
        // 100 x sqrt(0.86 / 1.2) = 84.7 -> 80; a load just over 0.95 still sheds one step.
        assertEquals(80, state.evaluate(1.2, 0, 50));
        state.reset();
        assertEquals(95, state.evaluate(0.951, 0, 50));
        // At load 2.0 the fit (65) could grow straight back (2.0 x 0.7^2 = 0.98), so it goes one lower.
        state.reset();
        assertEquals(60, state.evaluate(2.0, 0, 50));
        // Growth needs a full second of headroom; one sample whose next step would overload resets the clock.
        assertEquals(60, state.evaluate(0.5, S, 50));
        assertEquals(60, state.evaluate(0.5, 2 * S - 1, 50));
        assertEquals(65, state.evaluate(0.5, 2 * S, 50));
        // 0.9 x (70 / 65)^2 is about 1.04, so this sample resets the clock. The next second is
        // counted from 3 s + 1.
        assertEquals(65, state.evaluate(0.9, 2 * S + 1, 50));
        assertEquals(65, state.evaluate(0.5, 3 * S + 1, 50));
        assertEquals(70, state.evaluate(0.5, 4 * S + 1, 50));
        // Unusable loads change nothing, but a raised floor lifts the scale at once, off the step grid.
        assertEquals(70, state.evaluate(Double.NaN, 5 * S, 50));
        assertEquals(87, state.evaluate(Double.NaN, 5 * S, 87));
        // No load drops the scale below the floor.
        assertEquals(87, state.evaluate(3.0, 6 * S, 87));
        assertTrue(state.invariant(87));
        // From the off-grid floor, a second of headroom grows back onto the step grid.
        assertEquals(87, state.evaluate(0.5, 7 * S, 87));
        assertEquals(90, state.evaluate(0.5, 8 * S, 87));
    }

    @Test
    void samplesAndTheMipBiasFollowTheScale() {
        // The arguments are frame milliseconds and the budget. 4 x 16.7 = 66.8, so 70 is rejected.
        assertTrue(DynamicScale.sampleUsable(10, 16.7));
        assertFalse(DynamicScale.sampleUsable(70, 16.7));    // a hitch: over 4 budgets
        assertFalse(DynamicScale.sampleUsable(Double.NaN, 16.7));
        assertFalse(DynamicScale.sampleUsable(10, 0));
        // 50 is the lowest reference.
        assertEquals(66, DynamicScale.lodReferencePercent(70));
        assertEquals(87, DynamicScale.lodReferencePercent(90));
        assertEquals(50, DynamicScale.lodReferencePercent(20));
        // The bias is log2 of the scale minus 0.5, and the flag takes off another 0.5. At 50% that
        // is -1 - 0.5 = -1.5.
        assertEquals(-0.5f, DynamicScale.lodBias(100, false));
        assertEquals(-1.0f, DynamicScale.lodBias(100, true));
        assertEquals(-1.5f, DynamicScale.lodBias(50, false), 1e-6);
        assertEquals(-2.0f, DynamicScale.lodBias(50, true), 1e-6);
    }
}
