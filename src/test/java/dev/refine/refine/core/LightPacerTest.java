package dev.refine.refine.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LightPacerTest {
    /** Runs one frame on a clock that advances by the task cost; returns the tasks run. */
    private static int frame(LightPacer pacer, int queued, long taskNs) {
        // The clock only moves by the task cost, so the budget is spent on simulated time.
        long now = 1_000_000_000L;
        pacer.beginFrame(now, queued);
        int done = 0;
        // Remaining work is passed as queued minus done, so the floor and the budget see the
        // shrinking queue.
        while (pacer.mayRun(queued - done, now)) {
            now += taskNs;
            pacer.ran(taskNs);
            done++;
        }
        return done;
    }

    @Test
    void theFloorBelowTheCliffTheBudgetBeyondItAndTheHardCapAlways() {
        // Below the cliff a tenth of the queue runs (at least ten), however cheap the tasks.
        assertEquals(50, frame(new LightPacer(), 500, 1_000));
        assertEquals(10, frame(new LightPacer(), 50, 1_000));
        // Over the cliff the floor stays at 99; the 4.2 ms share of a 60 fps frame is spent by then.
        assertEquals(99, frame(new LightPacer(), 3_000, 50_000));
        // A deep backlog asks for more than the share (drain in 60 frames) but stops at the 10 ms cap.
        assertEquals(10_000_000L, new LightPacer().budgetNs(30_000));
        // 30 000 queued / 60 frames asks for 500 tasks; at 50 µs each the 10 ms cap stops the
        // frame after 200.
        assertEquals(200, frame(new LightPacer(), 30_000, 50_000));
        // Slow tasks: the hard cap cuts even the floor short.
        assertEquals(2, frame(new LightPacer(), 500, 5_000_000));
    }
}
