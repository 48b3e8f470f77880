package dev.refine.refine.bench;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every number and label of the comparison table, computed from {@link BenchRun}s.
 */
public final class BenchReport {
	/**
	 * Translation callback: a function rather than a concrete class.
	 */
	public interface Tr {
		String get(String key, Object... args);
	}

	public enum Better { HIGHER, LOWER, NONE }

	public enum Row {
		AVG_FPS("avgFps", Better.HIGHER), LOW_1("low1", Better.HIGHER), LOW_01("low01", Better.HIGHER),
		BUDGET("budget", Better.HIGHER), FRAME_MS("frameMs", Better.LOWER), P99("p99", Better.LOWER),
		GPU("gpu", Better.LOWER), STUTTERS("stutters", Better.LOWER),
		SCALE("scale", Better.NONE), DISTANCE("distance", Better.NONE), HORIZON("horizon", Better.NONE),
		GRAPHICS("graphics", Better.NONE), AA("aa", Better.NONE),
		FRAME_GEN("frameGen", Better.NONE), QUALITY_STEP("qualityStep", Better.NONE);

		public final String key;
		public final Better better;

		Row(String key, Better better) {
			this.key = key;
			this.better = better;
		}

		/** False for rows that describe the settings rather than the performance — never marked as best. */
		public boolean performance() {
			return better != Better.NONE;
		}

		public String labelKey() {
			return "refine.bench.row." + key;
		}
	}

	private BenchReport() {}

	public static String configName(int config, Tr tr) {
		return config == BenchPlan.YOURS ? tr.get("refine.bench.config.yours")
				: tr.get("refine.options.preset." + BenchPlan.CONFIGS[config]);
	}

	/** The raw value behind a performance row; {@code NaN} where nothing was measured. */
	public static double value(Row row, BenchRun run) {
		BenchStats s = run.stats();
		if (s.frames() == 0) return Double.NaN;
		return switch (row) {
			case AVG_FPS -> s.avgFps();
			case LOW_1 -> s.low1Fps();
			case LOW_01 -> s.low01Fps();
			// The share is rounded to one decimal of a percent so that best() compares what the
			// table shows; for example, 0.98765 becomes 98.8.
			case BUDGET -> s.budgetShare() >= 0 ? Math.round(s.budgetShare() * 1000.0) / 10.0 : Double.NaN;
			case FRAME_MS -> s.avgMs();
			case P99 -> s.p99Ms();
			// A gpuMs of 0 means unmeasured, so the GPU row is compared even for runs with no
			// frames... except those, which return NaN above.
			case GPU -> run.gpuMs() > 0 ? run.gpuMs() : Double.NaN;
			case STUTTERS -> s.stutters();
			default -> Double.NaN;
		};
	}

	/** Table text. Unmeasured performance cells show a dash, never a 0 that would read as a record. */
	public static String text(Row row, BenchRun run, Tr tr) {
		BenchStats s = run.stats();
		boolean measured = s.frames() > 0;
		return switch (row) {
			case AVG_FPS -> measured ? fmt("%.0f", s.avgFps()) : "—";
			case LOW_1 -> measured ? fmt("%.0f", s.low1Fps()) : "—";
			case LOW_01 -> measured ? fmt("%.0f", s.low01Fps()) : "—";
			case BUDGET -> measured && s.budgetShare() >= 0
					? fmt("%.1f%%", Math.round(s.budgetShare() * 1000.0) / 10.0) : "—";
			case FRAME_MS -> measured ? tr.get("refine.bench.unit.ms", fmt("%.2f", s.avgMs())) : "—";
			case P99 -> measured ? tr.get("refine.bench.unit.ms", fmt("%.1f", s.p99Ms())) : "—";
			case GPU -> run.gpuMs() > 0 ? tr.get("refine.bench.unit.ms", fmt("%.2f", run.gpuMs())) : "—";
			case STUTTERS -> measured ? Integer.toString(s.stutters()) : "—";
			case SCALE -> fmt("%.0f%%", run.scalePercent());
			case DISTANCE -> Integer.toString(run.renderDistance());
			case HORIZON -> run.horizonChunks() > 0
					? Integer.toString(run.horizonChunks()) : tr.get("refine.bench.off");
			case GRAPHICS -> tr.get(run.fancy() ? "options.graphics.fancy" : "options.graphics.fast");
			// TAAU takes precedence when both flags are set.
			case AA -> run.taau() ? "TAAU" : run.fxaa() ? "FXAA" : tr.get("refine.bench.off");
			case FRAME_GEN -> run.fgShare() >= 0.5
					? tr.get("refine.bench.frameGen.on", fmt("%.0f", run.outputFps())) : tr.get("refine.bench.off");
			// The step is shown only for the Smart config, which is the one that adapts it.
			case QUALITY_STEP -> run.config() != BenchPlan.SMART ? "—"
					: run.qualityStep() == 0 ? tr.get("refine.bench.step.none")
					: tr.get("refine.bench.step.n", run.qualityStep());
		};
	}

	/**
	 * The index of the best measured value of a row, or -1 if fewer than two configurations measured
	 * it: one data point is nobody's winner.
	 */
	public static int best(Row row, List<BenchRun> runs) {
		if (!row.performance()) return -1;
		int best = -1;
		int measured = 0;
		// The starting value is never compared because best < 0 forces the first measured value
		// in.
		double bestValue = 0;
		for (int i = 0; i < runs.size(); i++) {
			double v = value(row, runs.get(i));
			if (Double.isNaN(v)) continue;
			measured++;
			if (best < 0 || (row.better == Better.HIGHER ? v > bestValue : v < bestValue)) {
				best = i;
				bestValue = v;
			}
		}
		// On an exact tie the first one wins.
		return measured >= 2 ? best : -1;
	}

	/** Whether the run at {@code index} matches the best value of the row, within floating-point tolerance. */
	public static boolean isBest(Row row, List<BenchRun> runs, int index) {
		int best = best(row, runs);
		if (best < 0) return false;
		double a = value(row, runs.get(index));
		double b = value(row, runs.get(best));
		// The relative tolerance is floored at 1, so for values below 1 it acts as an absolute
		// 1e-9. Several runs can be marked best at once.
		return !Double.isNaN(a) && Math.abs(a - b) <= 1e-9 * Math.max(1.0, Math.abs(b));
	}

	/** Whether any run had frame generation on (a share of at least one half). */
	public static boolean anyFrameGen(List<BenchRun> runs) {
		for (BenchRun run : runs) {
			if (run.fgShare() >= 0.5) return true;
		}
		return false;
	}

	/** The table rows; the frame generation row only if some run used it. */
	public static List<Row> rows(List<BenchRun> runs) {
		// The copy is needed because List.of is immutable and cannot have a row removed.
		List<Row> out = new ArrayList<>(List.of(Row.values()));
		if (!anyFrameGen(runs)) out.remove(Row.FRAME_GEN);
		return out;
	}

	/**
	 * The auto-verdict, derived from the numbers only: Smart against High and against Yours, plus
	 * the quality Smart ran at. Empty if Smart was not measured.
	 */
	public static List<String> verdict(BenchResult result, Tr tr) {
		List<String> lines = new ArrayList<>();
		BenchRun smart = result.run(BenchPlan.SMART);
		if (smart == null || smart.stats().frames() == 0) return lines;
		// 3 is the index of "high" in BenchPlan.CONFIGS.
		BenchRun high = result.run(3);
		BenchRun yours = result.run(BenchPlan.YOURS);
		if (high != null && high.stats().frames() > 0) {
			lines.add(tr.get("refine.bench.verdict.vsHigh", gains(smart, high, tr)));
		}
		if (yours != null && yours.stats().frames() > 0) {
			lines.add(tr.get("refine.bench.verdict.vsYours", gains(smart, yours, tr)));
		}
		lines.add(tr.get("refine.bench.verdict.quality",
				fmt("%.0f", smart.scalePercent()), smart.renderDistance(),
				smart.horizonChunks() > 0 ? Integer.toString(smart.horizonChunks()) : tr.get("refine.bench.off"),
				text(Row.QUALITY_STEP, smart, tr)));
		return lines;
	}

	static String gains(BenchRun smart, BenchRun base, Tr tr) {
		return tr.get("refine.bench.gains",
				signed(BenchStats.gainPercent(smart.stats().avgFps(), base.stats().avgFps())),
				signed(BenchStats.gainPercent(smart.stats().low1Fps(), base.stats().low1Fps())));
	}

	static String signed(double percent) {
		long r = Math.round(percent);
		// Uses a Unicode minus sign, and ± for a result that rounds to zero; for example, -0.4
		// gives "±0%".
		return (r > 0 ? "+" : r < 0 ? "−" : "±") + Math.abs(r) + "%";
	}

	/**
	 * The whole result as a localized Markdown section.
	 */
	public static String markdown(BenchResult r, Tr tr) {
		StringBuilder b = new StringBuilder();
		b.append("# ").append(tr.get("refine.bench.title")).append("\n\n");
		b.append(tr.get("refine.bench.report.date",
				new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(r.epochMillis())))).append("  \n");
		b.append(tr.get("refine.bench.machine", r.gpu(),
				r.width() + "×" + r.height(), r.refreshRate(), r.cpuThreads(), r.heapMiB())).append("  \n");
		b.append(tr.get(r.measureTurns() >= BenchPlan.FULL_TURNS
				? "refine.bench.mode.full" : "refine.bench.mode.quick")).append("\n\n");

		List<BenchRun> runs = r.runs();
		b.append("| |");
		// Columns follow the order of the runs list, which need not match the order of CONFIGS.
		for (BenchRun run : runs) b.append(' ').append(configName(run.config(), tr)).append(" |");
		b.append("\n|---|");
		// The Markdown separator needs one cell per run plus the leading label column.
		for (int i = 0; i < runs.size(); i++) b.append("---|");
		b.append('\n');
		for (Row row : rows(runs)) {
			b.append("| ").append(tr.get(row.labelKey())).append(" |");
			for (int i = 0; i < runs.size(); i++) {
				String text = text(row, runs.get(i), tr);
				b.append(' ').append(isBest(row, runs, i) ? "**" + text + "**" : text).append(" |");
			}
			b.append('\n');
		}
		b.append('\n');
		for (String line : verdict(r, tr)) b.append("- ").append(line).append('\n');
		for (BenchRun run : runs) {
			if (!run.settled()) {
				b.append("- ").append(tr.get("refine.bench.unsettled",
						configName(run.config(), tr))).append('\n');
			}
		}
		b.append('\n').append(tr.get("refine.bench.note")).append('\n');
		return b.toString();
	}

	private static String fmt(String pattern, double value) {
		return String.format(Locale.ROOT, pattern, value);
	}
}
