package dev.refine.refine.bench;

import java.util.Arrays;

/**
 * Per-frame times of one measured window, reduced to comparison-grade numbers: mean FPS, 1 % low
 * (mean of the slowest 1 %), 0.1 % low, per-frame median/p99/max and stutter count.
 *
 * <p>Mean FPS is computed from the total frame time, never as a mean of per-frame rates.
 */
public record BenchStats(
		int frames,
		double seconds,
		/** Frames / seconds. */
		double avgFps,
		/** FPS over the slowest 1 % of frames (at least 1 frame). */
		double low1Fps,
		/** Same for the slowest 0.1 %. */
		double low01Fps,
		double avgMs,
		double medianMs,
		double p99Ms,
		double maxMs,
		/** Frames longer than twice the median (at least 25 ms). */
		int stutters,
		/**
		 * Share of frames within the given budget, in [0, 1]; -1 when no budget was given.
		 */
		double budgetShare) {
	/** Lower bound of the stutter threshold. */
	public static final double STUTTER_MIN_MS = 25.0;

	/**
	 * budgetShare is -1, matching "no budget"; the other fields are 0, which callers treat as
	 * unmeasured through frames == 0.
	 */
	public static final BenchStats EMPTY = new BenchStats(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1.0);

	/**
	 * Statistics from per-frame times, without a budget.
	 */
	public static BenchStats of(float[] frameMs, int frameCount) {
		return of(frameMs, frameCount, 0.0);
	}

	/**
	 * Computes the statistics from the first {@code frameCount} per-frame times; {@code tickBudgetMs}
	 * of 0 declares no budget ({@link #budgetShare} stays -1).
	 */
	public static BenchStats of(float[] frameMs, int frameCount, double tickBudgetMs) {
		// A count larger than the array is clamped; a zero or negative count yields EMPTY.
		int n = Math.min(frameCount, frameMs.length);
		if (n <= 0) return EMPTY;

		float[] sorted = Arrays.copyOf(frameMs, n);
		Arrays.sort(sorted);

		double totalMs = 0;
		for (int i = 0; i < n; i++) totalMs += sorted[i];
		// All-zero times would make the FPS infinite, so they are treated as no measurement.
		if (totalMs <= 0) return EMPTY;

		double median = percentile(sorted, 0.50);
		// For example, a median of 16.7 ms gives a threshold of 33.4 ms, while a median of 8 ms is
		// held at 25 ms.
		double outlierMs = Math.max(2.0 * median, STUTTER_MIN_MS);

		int stutters = 0;
		int withinBudget = 0;
		for (int i = 0; i < n; i++) {
			// The original unsorted array is used here; only the counts matter, so order does not.
			if (frameMs[i] > outlierMs) stutters++;
			// With a budget of 0, frames of exactly 0 ms may be counted, but the share is then
			// discarded as -1.
			if (frameMs[i] <= tickBudgetMs) withinBudget++;
		}

		return new BenchStats(
				n,
				totalMs / 1000.0,
				n * 1000.0 / totalMs,
				lowFps(sorted, 0.01),
				lowFps(sorted, 0.001),
				totalMs / n,
				median,
				percentile(sorted, 0.99),
				sorted[n - 1],
				stutters,
				tickBudgetMs > 0 ? (double) withinBudget / n : -1.0);
	}

	/** Values are sorted ascending — the slowest quantile is the tail. */
	static double lowFps(float[] sorted, double fraction) {
		int n = sorted.length;
		// At least one frame is always taken; for example, 250 frames at 1 % take 2, and at 0.1 %
		// take 1.
		int take = Math.max(1, (int) Math.floor(n * fraction));
		double sum = 0;
		for (int i = n - take; i < n; i++) sum += sorted[i];
		return sum > 0 ? take * 1000.0 / sum : 0.0;
	}

	/** Nearest-rank percentile on sorted values. */
	static double percentile(float[] sorted, double p) {
		int n = sorted.length;
		// For example, with p 0.99 and n 200 the rank is 198, so index 197. For n of 1, every p
		// picks index 0.
		int rank = (int) Math.ceil(p * n);
		return sorted[Math.max(0, Math.min(n - 1, rank - 1))];
	}

	/**
	 * Gain of {@code a} over {@code b} in percent; 0 when {@code b} is not positive.
	 */
	public static double gainPercent(double a, double b) {
		// For example, 120 against 100 gives +20; a base of 0 gives 0 instead of an infinity.
		return b > 0 ? (a / b - 1.0) * 100.0 : 0.0;
	}
}
