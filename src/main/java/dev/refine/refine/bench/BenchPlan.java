package dev.refine.refine.bench;

/**
 * What the benchmark measures, as pure numbers.
 */
public final class BenchPlan {
	/** Short internal keys of the benchmark configurations. */
	public static final String[] CONFIGS = {"yours", "low", "medium", "high", "smart"};

	/** The user's own setup. */
	public static final int YOURS = 0;
	/** The Smart preset. */
	public static final int SMART = 4;

	/** Length of one full camera turn in seconds. */
	public static final double TURN_SECONDS = 8.0;

	/** Minimum turns before warmup may end. */
	public static final int SETTLE_MIN_TURNS = 2;
	/** Warmup ends here whether or not it settled. */
	public static final int SETTLE_MAX_TURNS = 8;
	/** Turns per measured configuration. */
	public static final int QUICK_TURNS = 2;
	/**
	 * BenchReport labels a run full when its measured turns are at least this value, and quick
	 * otherwise.
	 */
	public static final int FULL_TURNS = 4;

	/** How long things must stay quiet to end warmup. */
	public static final double QUIET_SECONDS = 1.0;

	/** Fixed camera pitch for the whole run. */
	public static final float PITCH = 10.0f;

	private BenchPlan() {}

	/** Preset slots are one smaller than benchmark configs (Yours has no preset slot). */
	public static int preset(int config) {
		// Only valid for config 1 and above; YOURS (0) would give -1.
		return config - 1;
	}

	/**
	 * The camera yaw after the given number of seconds: one full turn every {@link #TURN_SECONDS}.
	 */
	public static float yaw(float baseYaw, double measuredSeconds) {
		// Only the fractional turn is kept, so the yaw wraps within [base, base + 360). For
		// example, 10 s gives 1.25 turns, which adds 90 degrees.
		double turn = measuredSeconds / TURN_SECONDS;
		return baseYaw + (float) ((turn - Math.floor(turn)) * 360.0);
	}

	/**
	 * Whether warmup has settled: enough turns, a long enough quiet spell, no horizon samples in the
	 * last turn and no overlay open.
	 */
	public static boolean settled(int completedTurns, double quietSeconds, long horizonUploadsLastTurn, boolean overlay) {
		return completedTurns >= SETTLE_MIN_TURNS
				&& quietSeconds >= QUIET_SECONDS
				&& horizonUploadsLastTurn == 0
				&& !overlay;
	}

	/** Warmup must end once settled, and unconditionally after the turn maximum. */
	public static boolean settleEnds(int completedTurns, boolean settled) {
		return settled || completedTurns >= SETTLE_MAX_TURNS;
	}

	/** Shortest total run length in seconds, warmup included. */
	public static double minSeconds(int measureTurns) {
		// With the 5 configs, 2 warmup turns and QUICK_TURNS of 2: 5 × 4 × 8 = 160 s.
		return CONFIGS.length * (SETTLE_MIN_TURNS + measureTurns) * TURN_SECONDS;
	}

	/** Longest total run length in seconds, warmup included. */
	public static double maxSeconds(int measureTurns) {
		// With the 5 configs, 8 warmup turns and FULL_TURNS of 4: 5 × 12 × 8 = 480 s.
		return CONFIGS.length * (SETTLE_MAX_TURNS + measureTurns) * TURN_SECONDS;
	}
}
