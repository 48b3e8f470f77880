package dev.refine.refine.bench;

/**
 * What one configuration's measurement captured: the frame-time statistics plus the quality
 * settings a reader needs to understand the numbers.
 */
public record BenchRun(
		int config,
		BenchStats stats,
		/** Mean GPU frame time (ms); 0 when not measured. */
		double gpuMs,
		/** Render scale the run used, in percent. */
		double scalePercent,
		/** Share of frame generation during the run; at least 0.5 counts as on. */
		double fgShare,
		double outputFps,
		int qualityStep,
		int renderDistance,
		int horizonChunks,
		boolean fancy,
		boolean taau,
		boolean fxaa,
		/** Seconds the warmup took. */
		double settleSeconds,
		/** False if warmup ended without settling — such a run is marked in the report. */
		boolean settled) {
	/** The internal key ("yours", "low", ...). */
	public String key() {
		// config must be in [0, CONFIGS.length); otherwise this throws
		// ArrayIndexOutOfBoundsException.
		return BenchPlan.CONFIGS[config];
	}
}
