package dev.refine.refine.core;

/**
 * Decides how much of the section-lighting queue to process each frame.
 *
 * <p>A floor of tasks ({@link #vanillaMinimum}) runs every frame inside the {@link #HARD_CAP_NS hard cap};
 * once the queue reaches {@link #VANILLA_CLIFF}, further tasks run while a budget derived from the
 * smoothed frame and per-task times still has room for one more task.
 */
public final class LightPacer {

    /** Queue size from which the time budget allows work beyond the floor. */
    public static final int VANILLA_CLIFF = 1000;

    /** ~2 ms floor and ~8 ms cap on how much of a frame is spent lighting. */
    public static final long MIN_BUDGET_NS = 2_000_000L;
    public static final long MAX_BUDGET_NS = 8_000_000L;

    /** Fraction of the smoothed frame time spent on lighting. */
    public static final double FRAME_SHARE = 0.25;

    /** Aim to clear the backlog within this many frames. */
    public static final int DRAIN_FRAMES = 60;

    /** Hard ceiling on lighting work per frame, below and beyond the cliff. */
    public static final long HARD_CAP_NS = 10_000_000L;

    /** Exponential moving average of the frame time, seeded at about 60 FPS. */
    private double smoothedFrameNs = 1.6666666E07;

    /** Exponential moving average of one task's wall time, seeded at 50 microseconds. */
    private double smoothedTaskNs = 50_000.0;

    private long lastFrame;
    private long frameStart;
    private long spent;
    private int done;
    private int minimum;
    private boolean overCliff;

    /** The minimum number of tasks to run this frame with {@code n} of them queued. */
    public static int vanillaMinimum(int n) {
        // Never fewer than 10 tasks; for example 500 queued gives 50 and 50 queued gives 10.
        return Math.max(10, n / 10);
    }

    /** Resets the per-frame counter and updates the frame-time average. */
    public void beginFrame(long now, int queued) {
        if (lastFrame != 0L) {
            long dt = now - lastFrame;
            // Gaps of a second or more, and non-positive ones, are left out so pauses do not skew
            // the average.
            if (dt > 0 && dt < 1_000_000_000L) {
                smoothedFrameNs += (dt - smoothedFrameNs) * 0.1;
            }
        }
        lastFrame = now;
        this.frameStart = now;
        this.spent = 0;
        this.done = 0;
        this.overCliff = queued >= VANILLA_CLIFF;
        // Over the cliff the floor stays at its value just below it.
        this.minimum = this.overCliff ? vanillaMinimum(VANILLA_CLIFF - 1) : vanillaMinimum(queued);
    }

    /** The target budget for draining a {@code queued}-deep backlog within {@link #DRAIN_FRAMES}. */
    public long budgetNs(int queued) {
        long shareBudget = (long) Math.min(MAX_BUDGET_NS, Math.max(MIN_BUDGET_NS, smoothedFrameNs * FRAME_SHARE));
        // For example 50 us per task with 3000 queued gives 2.5 ms to drain within 60 frames.
        long drainBudget = (long) (smoothedTaskNs * queued / DRAIN_FRAMES);
        // Never below the share-of-frame budget, never above the hard cap.
        return Math.min(HARD_CAP_NS, Math.max(shareBudget, drainBudget));
    }

    /** The time left before the hard cap. */
    public long remainingNs(long now) {
        return Math.max(0, HARD_CAP_NS - Math.max(0, now - frameStart));
    }

    /** The smoothed per-task cost, clamped to 1 ns .. {@link #MAX_BUDGET_NS}. */
    private long expectedTaskNs() {
        return (long) Math.max(1, Math.min(smoothedTaskNs, MAX_BUDGET_NS));
    }

    /**
     * Whether another task should run now. Up to the floor only the hard cap applies; past it, tasks
     * run only over the cliff and while the expected task cost still fits the budget.
     */
    public boolean mayRun(int queued, long nowNs) {
        if (queued <= 0) return false;
        long elapsed = Math.max(0, nowNs - frameStart);
        // The first ten tasks of a frame only check the hard cap.
        if (done < 10) return elapsed < HARD_CAP_NS;
        // Between the floor and the cliff no further work is allowed; over the cliff the adaptive
        // budget applies.
        long cap = done < minimum ? HARD_CAP_NS : (overCliff ? budgetNs(queued) : 0L);
        if (cap <= 0) return false;
        long headroom = cap - elapsed;
        if (headroom <= 0) return false;
        // A task only starts if the expected cost fits, so a frame seldom overruns the cap.
        return headroom >= expectedTaskNs();
    }

    /** Records one completed task and folds its time into the per-task average. */
    public void ran(long nanos) {
        done++;
        spent += nanos;
        if (nanos >= 0 && nanos < 1_000_000_000L) {
            // A slower 0.05 weight smooths task times more heavily than frame times.
            smoothedTaskNs += (nanos - smoothedTaskNs) * 0.05;
        }
    }

    public int doneThisFrame() {
        return done;
    }

    public long spentThisFrame() {
        return spent;
    }
}
