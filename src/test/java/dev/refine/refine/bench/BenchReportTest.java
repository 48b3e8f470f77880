/*
 * Builds four BenchRun columns from uniform frame-time arrays, one of them empty. It then checks
 * which cell BenchReport picks as best in each row, which rows appear, and the markdown table and
 * verdict lines it writes.
 */
package dev.refine.refine.bench;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class BenchReportTest {
    /**
     * Only the config index, stats and settled flag vary; every other argument is the same for all
     * runs.
     */
    private static BenchRun run(int config, BenchStats stats, boolean settled) {
        // No GPU timing: gpuMs -1, as the benchmark records it without a device.
        return new BenchRun(config, stats, -1, 100, 0, 0, 0, 12, 0, true, false, false, 16, settled);
    }

    /**
     * For example, steady(8, 30) gives 99 frames at 8 ms and one at 30 ms, 822 ms in all:
     * 100000/822 ≈ 121.7 FPS average, shown as 122, with a 1% low of 1000/30 ≈ 33.
     */
    private static BenchStats steady(float ms, float slowest) {
        float[] f = new float[100];
        Arrays.fill(f, ms);
        f[0] = slowest;
        // The last argument is a 60 fps budget, 16.7 ms; a single 30 ms frame falls outside it,
        // giving 99.0%.
        return BenchStats.of(f, f.length, 1000.0 / 60);
    }

    @Test
    void reportComparesTheColumnsAndGivesTheVerdict() {
        List<BenchRun> runs = List.of(
                run(0, steady(10, 10), true),            // Yours: 100 FPS
                run(1, BenchStats.EMPTY, true),          // Low: could not be applied, unmeasured
                run(3, steady(12.5f, 12.5f), false),     // High: 80 FPS, did not settle
                run(4, steady(8, 30), true));            // Smart: 100 000 / 822 FPS, one stutter
        BenchResult result = new BenchResult(runs, "?", 854, 480, 60, 8, 4096, 2, 0, Path.of("x.md"));

        // best returns a list index, not a config number: Smart is index 3.
        assertEquals(3, BenchReport.best(BenchReport.Row.AVG_FPS, runs));
        // Yours at 100 beats High at 80 and Smart at 33.
        assertEquals(0, BenchReport.best(BenchReport.Row.LOW_1, runs));
        // Ties are all best; unmeasured cells never are, and a row nobody measured has no best.
        assertTrue(BenchReport.isBest(BenchReport.Row.STUTTERS, runs, 2));
        assertFalse(BenchReport.isBest(BenchReport.Row.STUTTERS, runs, 1));
        // gpuMs is -1 in every run, so no GPU cell is measured.
        assertEquals(-1, BenchReport.best(BenchReport.Row.GPU, runs));
        assertFalse(BenchReport.rows(runs).contains(BenchReport.Row.FRAME_GEN));

        String md = BenchReport.markdown(result, PresetBenchmark::translate);
        assertTrue(md.contains("| | Yours | Low | High | Smart |\n|---|---|---|---|---|\n"), md);
        // The unmeasured Low column prints an em dash.
        assertTrue(md.contains("| Average FPS | 100 | — | 80 | **122** |"), md);
        assertTrue(md.contains("| 1% low FPS | **100** | — | 80 | 33 |"), md);
        assertTrue(md.contains("| GPU time | — | — | — | — |"), md);
        assertTrue(md.contains("| Stutters | **0** | — | **0** | 1 |"), md);
        assertTrue(md.contains("| Frames within budget | **100.0%** | — | **100.0%** | 99.0% |"), md);
        // 121.7/80 − 1 ≈ +52%; 33.3/80 − 1 ≈ −58%.
        assertTrue(md.contains("- Smart against High: +52% average FPS, −58% 1% low."), md);
        // 121.7/100 − 1 ≈ +22%; 33.3/100 − 1 ≈ −67%.
        assertTrue(md.contains("- Smart against your settings: +22% average FPS, −67% 1% low."), md);
        assertTrue(md.contains("- High did not settle; its numbers may vary."), md);
        assertTrue(md.contains("Quick run"), md);
    }
}
