package dev.refine.refine;

/**
 * Switches and statistics for pacing uploads and light work over frames.
 */
public final class ReFinePace {
	/**
	 * Read once when the class loads; applyConfig later replaces it only when the property is
	 * absent.
	 */
	public static volatile boolean enabled = Boolean.parseBoolean(
			System.getProperty("refine.render.pace", "true"));

	public static volatile boolean lightEnabled = Boolean.parseBoolean(
			System.getProperty("refine.render.lightPace", "true"));

	// Upload pacing statistics since the last reset; backlog is the latest frame's value.
	public static long worstFrameNs;
	public static long deferredFrames;
	public static long uploads;
	public static int backlog;

	// Light pacing statistics since the last reset; lightBacklog is the latest frame's value.
	public static long lightWorstFrameNs;
	public static long lightTasks;
	public static int lightBacklog;

	private ReFinePace() {}

	/**
	 * Called once per frame; a frame that leaves any upload behind counts as deferred, so
	 * deferredFrames never exceeds the number of frames reported.
	 */
	public static void frame(int done, int remaining, long spentNs) {
		uploads += done;
		backlog = remaining;
		if (remaining > 0) deferredFrames++;
		if (spentNs > worstFrameNs) worstFrameNs = spentNs;
	}

	/**
	 * Unlike frame, a leftover light backlog is not counted as a deferred frame.
	 */
	public static void lightFrame(int done, int remaining, long spentNs) {
		lightTasks += done;
		lightBacklog = remaining;
		if (spentNs > lightWorstFrameNs) lightWorstFrameNs = spentNs;
	}

	/** Clears the accumulated counters; the backlogs keep their latest values. */
	public static void resetStats() {
		// The backlogs are left alone because they describe the current frame, not the period
		// being reset.
		uploads = 0;
		deferredFrames = 0;
		worstFrameNs = 0;
		lightTasks = 0;
		lightWorstFrameNs = 0;
	}
}
