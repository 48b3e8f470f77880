package dev.refine.refine.dev;

import dev.refine.Initializer;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Locale;

/**
 * Per-section CPU-time accumulator (dev, {@code -Drefine.dev.sectionTimes=true}). Sums the time spent
 * between {@code begin} and {@code end} for each section, tracks spike and long frames, and logs mean
 * microseconds per frame on {@code report}. When off, {@code begin}/{@code end} do nothing.
 */
public final class SectionTimes {

    public static final boolean ON = Boolean.getBoolean("refine.dev.sectionTimes");

    /**
     * The ids index NAMES, SUM, START, COUNT, FRAME and SPIKE_SUM, so a new section needs a new id
     * and a NAMES entry at the same index.
     */
    public static final int RENDER_LEVEL = 0, LOD_PREP = 1, LOD_FRAME = 2, TERRAIN = 3, SETUP = 4, BLOCK_ENTITIES = 5,
            ENTITIES = 6, TICK = 7, FENCE = 8, PRESENT = 9, GAME_RENDER = 10, WAIT = 11, LOD_RECORD = 12, LOD_LIST = 13, LOD_CULL = 14,
            LOD_HOUSE = 15, LOD_SETUP = 16, GRAPH = 17, REBUILDS = 18, UPLOADS = 19, FRUSTUM = 20,
            PARTICLES = 21, PARTICLE_END = 22, PARTICLE_TICK = 23, TASKS = 24, DISPLAY = 25, LIMIT = 26,
            SUBMIT = 27, BEGIN = 28, RUN_TICK = 29, EVENTS = 30, EVENTS_END = 31, BLIT = 32;
    private static final String[] NAMES = {"renderLevel", "lodPrep", "lodFrame", "terrain", "setup", "blockEnt",
            "entities", "tick", "fence", "present", "gameRender", "wait",
            "lodRecord", "lodList", "lodCull", "lodHouse", "lodSetup", "graph", "rebuilds", "uploads", "frustum",
            "particles", "particleEnd", "particleTick", "tasks", "display", "limit", "submit", "begin", "runTick",
            "events", "eventsEnd", "blit"};
    private static final long[] SUM = new long[NAMES.length], START = new long[NAMES.length];
    private static final int[] COUNT = new int[NAMES.length];
    private static final long[] FRAME = new long[NAMES.length], SPIKE_SUM = new long[NAMES.length];
    private static long lastFrameNs, spikeNs, lastGcMs, spikeGcMs; private static double avgNs;
    private static int spikes, longFrames;

    private SectionTimes() { }

    /**
     * Sections of the same id must not nest: a second begin overwrites the start time.
     */
    public static void begin(int id) { if (ON) START[id] = System.nanoTime(); }

    public static void end(int id) {
        if (ON) {
            long ns = System.nanoTime() - START[id]; SUM[id] += ns; FRAME[id] += ns; COUNT[id]++;
        }
    }

    /** Classifies the interval since the previous call as a long frame, a spike or a normal frame. */
    public static void frame() {
        if (!ON) return;
        long now = System.nanoTime(); long previous = lastFrameNs, interval = now - previous; lastFrameNs = now;
        long gc = 0;
        // Total collection time across all collectors in milliseconds; the delta since the last
        // frame is charged to a spike.
        for (GarbageCollectorMXBean b : ManagementFactory.getGarbageCollectorMXBeans()) gc += Math.max(0, b.getCollectionTime());
        long gcFrame = gc - lastGcMs; lastGcMs = gc;
        // The first call has no previous frame to measure from; it only sets the baselines.
        if (previous == 0) { Arrays.fill(FRAME, 0); return; }
        // Gaps over 200 ms count as long frames, not as rendering spikes.
        if (interval > 200_000_000L) longFrames++;
        else if (avgNs > 0 && interval > 2.0 * avgNs && interval > 12_000_000L) {
            spikes++; spikeNs += interval; spikeGcMs += gcFrame;
            // The per-section times of the spiking frame are added to the spike totals.
            for (int i = 0; i < NAMES.length; i++) SPIKE_SUM[i] += FRAME[i];
        }
        else if (interval < 1_000_000_000L) avgNs = avgNs == 0 ? interval : avgNs * 0.95 + interval * 0.05;
        Arrays.fill(FRAME, 0);
    }

    /**
     * The per-frame buffers and the average are kept, so spike detection continues across resets.
     */
    public static void reset() { if (ON) { Arrays.fill(SUM, 0); Arrays.fill(COUNT, 0); Arrays.fill(SPIKE_SUM, 0); spikes = 0; longFrames = 0; spikeNs = 0; spikeGcMs = 0; } }

    /** Logs mean section times per frame, then the mean per-spike cost of sections above 300 us. */
    public static void report(String label, int frames) {
        // A frame count of zero or less logs nothing, which also avoids dividing by zero.
        if (!ON || frames <= 0) return;
        StringBuilder b = new StringBuilder("REFINE_SECTIONS ").append(label).append(" us/frame:");
        for (int i = 0; i < NAMES.length; i++)
            b.append(String.format(Locale.ROOT, " %s=%.1f(x%.2f)", NAMES[i], SUM[i] / 1e3 / frames, (double) COUNT[i] / frames));
        Initializer.LOGGER.info(b.toString());
        if (spikes == 0) return;
        b = new StringBuilder(String.format(Locale.ROOT, "REFINE_SPIKES %s spikes=%d long=%d avg=%.1fms gc=%.1fms us/spike:", label, spikes, longFrames, spikeNs / 1e6 / spikes, (double) spikeGcMs / spikes));
        // Only sections averaging at least 300 us per spike are listed, to keep the line short.
        for (int i = 0; i < NAMES.length; i++) if (SPIKE_SUM[i] / spikes >= 300_000) b.append(String.format(Locale.ROOT, " %s=%.0f", NAMES[i], SPIKE_SUM[i] / 1e3 / spikes));
        Initializer.LOGGER.info(b.toString());
    }
}
