package dev.refine.refine.core;

/**
 * Caps how much of a frame may be spent on uploads.
 *
 * <p>At least {@link #MIN_PER_FRAME} uploads run each frame; further uploads run while the elapsed
 * frame time plus the smoothed upload cost stays within {@link #budgetNs}.
 */
public final class UploadPacer {

    /** Minimum uploads per frame before the budget gates, so progress never stalls. */
    public static final int MIN_PER_FRAME = 2;

    /** ~1 ms floor and ~6 ms cap on how much of a frame is spent uploading. */
    public static final long MIN_BUDGET_NS = 1_000_000L;
    public static final long MAX_BUDGET_NS = 6_000_000L;

    /** Fraction of the smoothed frame time spent on upload work. */
    public static final double FRAME_SHARE = 0.2;

    /** Aim to drain any backlog within this many frames (~0.5 s at 60 FPS). */
    public static final int DRAIN_FRAMES = 30;

    /** Exponential moving average of the frame time, seeded at about 60 FPS. */
    private double smoothedFrameNs = 1.6666667E07;
    /** Exponential moving average of one upload's wall time, seeded at 150 microseconds. */
    private double smoothedUploadNs = 150_000.0;

    private long frameStart;
    private long spent;
    private int done;
    private long lastFrameNs;

    /** Resets the per-frame counter and updates the frame-time average. */
    public void beginFrame(long nowNs) {
        if (lastFrameNs != 0L) {
            long dt = nowNs - lastFrameNs;
            // Ignore gaps of a second or more so the average stays sane.
            if (dt > 0 && dt < 1_000_000_000L) {
                smoothedFrameNs += (dt - smoothedFrameNs) * 0.1;
            }
        }
        lastFrameNs = nowNs;
        frameStart = nowNs;
        spent = 0;
        done = 0;
    }

    /**
     * The upload budget for this frame given {@code pending} queued uploads: the larger of the
     * frame-share budget and the smoothed per-upload cost of draining the backlog over
     * {@link #DRAIN_FRAMES} frames.
     */
    public long budgetNs(int pending) {
        long base = (long) Math.max(MIN_BUDGET_NS, Math.min(MAX_BUDGET_NS, smoothedFrameNs * FRAME_SHARE));
        // Whole uploads per frame; for example 31 pending rounds up to 2, which at 150 us gives
        // 300 us.
        long drain = (long) (smoothedUploadNs * Math.ceil((double) pending / DRAIN_FRAMES));
        // The drain term is capped at four times the frame-share cap.
        return Math.max(base, Math.min(drain, 4 * MAX_BUDGET_NS));
    }

    /** Whether another upload should run now: always the minimum count, then only within the budget. */
    public boolean mayUpload(int pending, long nowNs) {
        if (pending <= 0) return false;
        // The minimum runs regardless of time, so a slow frame still makes progress.
        if (done < MIN_PER_FRAME) return true;
        // The smoothed upload cost is added ahead of time, so an upload runs only if it is
        // expected to finish within the budget.
        return nowNs - frameStart + (long) smoothedUploadNs <= budgetNs(pending);
    }

    /** Records one completed upload and folds its time into the per-upload average. */
    public void uploaded(long nanos) {
        done++;
        spent += nanos;
        // Outliers of 200 ms or more are left out of the average.
        if (nanos >= 0 && nanos < 200_000_000L) {
            smoothedUploadNs += (nanos - smoothedUploadNs) * 0.05;
        }
    }

    public int doneThisFrame() {
        return done;
    }

    public long spentThisFrame() {
        return spent;
    }

    public double smoothedUploadNs() {
        return smoothedUploadNs;
    }

    public double smoothedFrameNs() {
        return smoothedFrameNs;
    }
}
