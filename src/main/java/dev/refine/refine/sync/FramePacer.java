package dev.refine.refine.sync;

import org.lwjgl.glfw.GLFW;

/**
 * Deadline-based frame pacer: sleeps until shortly before a deadline, then
 * spin-waits the last margin. The spin margin comes from a high percentile of
 * observed oversleeps rather than the maximum. Missed frames resync the deadline
 * instead of bursting, an idle gap resets the baseline, and waitMs is exposed
 * as telemetry.
 */
public final class FramePacer {

    public static volatile boolean enabled = true;

    private static final PreciseSleep SLEEP = new PreciseSleep();
    private static final SpinMargin SPIN = new SpinMargin(200_000, 2_000_000);

    private static long deadline;
    private static long period;

    // EMAs (alpha 0.05) for the lens panel.
    private static double waitEmaMs; // actual wait, not requested
    private static double jitterEmaUs; // wake lateness past deadline

    // Drives the idle reset (250 ms).
    private static volatile long lastLimitNs;
    private static final long IDLE_NS = 250_000_000L;

    private FramePacer() {}

    /** @return true if pacing (and bookkeeping) ran, false if limiting is off. */
    public static boolean limit(int fps) {
        if (!enabled || fps <= 0) {
            return false;
        }
        // Period in whole nanoseconds, truncated: 144 fps gives 6_944_444 ns.
        final long p = 1_000_000_000L / fps;
        final long now = System.nanoTime();
        // Restart the baseline when the rate changes, after reset(), or after a gap over 250 ms,
        // so old deadlines don't produce a run of zero-wait frames.
        if (p != period || deadline == 0L || now - lastLimitNs > IDLE_NS) {
            period = p;
            deadline = now; // fresh baseline — no catch-up burst
        }
        lastLimitNs = now;
        final long target = deadline + p;
        // The frame is more than two periods past the last deadline. The pacer snaps to now and
        // skips the wait and the EMA update, instead of catching up with back-to-back frames.
        if (now - target > p) { // overran more than a frame → resync
            deadline = now;
            // Pump events once so a long stall doesn't starve input handling.
            GLFW.glfwPollEvents();
            return true;
        }
        if (now < target) {
            waitUntil(target);
        }
        final long woke = System.nanoTime();
        // Early wakes count as zero jitter. The wait sample runs from entry to wake, so it
        // includes both sleep and spin.
        jitterEmaUs += 0.05 * ((Math.max(0L, woke - target) / 1_000.0) - jitterEmaUs);
        waitEmaMs += 0.05 * (((woke - now) / 1_000_000.0) - waitEmaMs);
        // Advancing from target rather than woke keeps wake lateness from adding drift to later
        // deadlines.
        deadline = target; // advance the un-jittered metronome
        GLFW.glfwPollEvents();
        return true;
    }

    private static void waitUntil(long target) {
        // The sleep ends one margin before target and the rest is spun. If the thread is already
        // inside the margin, it only spins and no oversleep sample is taken.
        final long spinFrom = target - SPIN.margin();
        long now = System.nanoTime();
        if (now < spinFrom) {
            SLEEP.sleep(spinFrom - now);
            // The oversleep is measured against spinFrom, the wake target the sleep aimed for.
            SPIN.record(spinFrom, System.nanoTime());
        }
        while (System.nanoTime() < target) Thread.onSpinWait();
    }

    /** Voids the metronome so the next frame starts a fresh baseline. */
    public static void reset() {
        deadline = 0L;
    }

    /** Averaged wait per frame, or 0 when limiting has been idle for 250 ms. */
    public static double waitMs() {
        // Reports 0 once limit() has not run for 250 ms, so an idle limiter does not show a stale
        // average.
        return (System.nanoTime() - lastLimitNs) < IDLE_NS ? waitEmaMs : 0.0;
    }

    public static double jitterUs() {
        return jitterEmaUs;
    }

    public static double spinMarginUs() {
        return SPIN.margin() / 1_000.0;
    }

    public static volatile boolean lowLatency = false;

    // Panel signals: averaged GPU wait and per-frame main-thread stall time.

    private static double gpuWaitEmaMs;
    private static long stallNs;
    private static double stallEmaMs;

    /** Feeds one GPU wait sample into its EMA. */
    public static void recordGpuWait(long nanos) {
        gpuWaitEmaMs += 0.05 * (nanos / 1_000_000.0 - gpuWaitEmaMs);
    }

    /** Accumulates stall time for the current frame; non-positive values are ignored. */
    public static void recordStall(long nanos) {
        if (nanos > 0L) stallNs += nanos;
    }

    /** Rolls the frame's accumulated stall into its EMA and clears the accumulator. */
    public static void endFrameStalls() {
        stallEmaMs += 0.05 * (stallNs / 1_000_000.0 - stallEmaMs);
        stallNs = 0L;
    }

    public static double stallMs() {
        return stallEmaMs;
    }

    public static double gpuWaitMs() {
        return gpuWaitEmaMs;
    }
}
