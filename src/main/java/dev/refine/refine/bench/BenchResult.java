package dev.refine.refine.bench;

import java.nio.file.Path;
import java.util.List;

/**
 * The finished benchmark: the runs plus the machine they ran on.
 */
public record BenchResult(
		List<BenchRun> runs,
		/** The GPU name. */
		String gpu,
		int width, int height,
		int refreshRate,
		int cpuThreads,
		/** Maximum heap in MiB. */
		long heapMiB,
		/** Measured turns per configuration (warmup excluded). */
		int measureTurns,
		/** Timestamp (epoch ms) shown as the report date. */
		long epochMillis,
		/** The saved report file. */
		Path report) {
	/**
	 * Returns the first run with that config, or null when none was measured.
	 */
	public BenchRun run(int config) {
		for (BenchRun r : runs) if (r.config() == config) return r;
		return null;
	}

	/**
	 * Records are immutable, so attaching the saved file yields a copy with every other field
	 * carried over.
	 */
	public BenchResult withReport(Path file) {
		return new BenchResult(runs, gpu, width, height, refreshRate, cpuThreads, heapMiB,
				measureTurns, epochMillis, file);
	}
}
