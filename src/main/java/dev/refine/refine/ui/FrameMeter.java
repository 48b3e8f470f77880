package dev.refine.refine.ui;

import dev.refine.refine.framegen.FrameGen;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * Tracks engine frames for the lens from {@code RenderTickEvent(START)}.
 * Gaps over 5 s are treated as a pause and restart the window, so pause and
 * loading screens aren't averaged into the figures.
 */
public final class FrameMeter {

    /**
     * 32768 frames covers the 5 s low window up to about 6500 fps. Beyond that, the oldest frames
     * are overwritten.
     */
    private static final FrameWindow WINDOW = new FrameWindow(32768);
    private static final FrameWindow.Stats STATS = new FrameWindow.Stats();

    // The window rolls continuously; stats are recomputed at most every
    // 250 ms so the panel rows are steady instead of jittering at frame rate.
    private static final long REFRESH_NS = 250_000_000L;
    private static long lastFrameNs;
    private static long lastComputeNs;

    private FrameMeter() {}

    public static void register() {
        MinecraftForge.EVENT_BUS.addListener(FrameMeter::onFrame);
    }

    private static void onFrame(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.START) return;
        long now = System.nanoTime();
        // The first frame has no predecessor, so it only sets the timestamp.
        if (lastFrameNs != 0L) {
            float ms = (now - lastFrameNs) / 1_000_000f;
            // lastFrameNs is still updated below, so the frame after a pause is measured from this
            // one.
            if (ms > 5_000f) WINDOW.clear(); // a gap over 5 s is a pause, not a slow frame
            else WINDOW.add(now, ms);
        }
        lastFrameNs = now;
    }

    public static FrameWindow.Stats stats() {
        long now = System.nanoTime();
        // Every caller gets the same Stats object, whose fields change in place on each recompute.
        if (now - lastComputeNs >= REFRESH_NS) {
            lastComputeNs = now;
            WINDOW.compute(now, STATS);
        }
        return STATS;
    }

    /** What HUD readers show: output rate under frame-gen, 0 otherwise. */
    public static double shownFps() {
        // 0 means frame generation is inactive.
        return FrameGen.active() ? FrameGen.outputFps() : 0;
    }
}
