/*
 * Shows progress for the preset benchmark while it runs, reading all state from the static
 * PresetBenchmark on every draw instead of keeping any itself. In the measure phase it draws only
 * a thin strip of per-config segments at the top. In the other phases it draws a panel with the
 * config name, live FPS, a phase line, a segmented bar and a hint. Escape cancels the run, and so
 * does m_7379_. Every key and character is reported as handled.
 */
package dev.refine.config.gui;

import dev.refine.config.gui.widget.OptionWidget;
import dev.refine.refine.bench.BenchPlan;
import dev.refine.refine.bench.BenchReport;
import dev.refine.refine.bench.PresetBenchmark;
import dev.refine.refine.ui.Theme;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** Full-screen progress view for the preset benchmark. */
public final class BenchmarkRunScreen extends Screen {
    public BenchmarkRunScreen() {
        super(Component.m_237115_("refine.bench.title"));
    }

    @Override
    protected void m_7856_() {
        // The menu scale is applied before the scaled size is read, so f_96543_ and f_96544_ match
        // the scale used for layout. MenuScale.restore in m_7861_ undoes it.
        MenuScale.apply(f_96541_);
        f_96543_ = f_96541_.m_91268_().m_85445_();
        f_96544_ = f_96541_.m_91268_().m_85446_();
    }

    @Override
    public void m_7861_() {
        MenuScale.restore(f_96541_);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape cancels instead of closing the screen directly. Returning true for every key
        // marks each one as handled.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE)
            PresetBenchmark.cancel();
        return true;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Character input is consumed and ignored.
        return true;
    }

    @Override
    public void m_7379_() {
        // Cancels the benchmark, the same as Escape.
        PresetBenchmark.cancel();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Nothing is drawn once the benchmark is no longer running.
        if (!PresetBenchmark.running())
            return;
        int w = Math.min(460, f_96543_ - 16), h = 62, left = (f_96543_ - w) / 2, top = 8;
        int count = BenchPlan.CONFIGS.length, config = PresetBenchmark.config();
        if (PresetBenchmark.phase() == PresetBenchmark.Phase.MEASURE) {
            // Inner width is split evenly across the configs with 4-pixel gaps. For example, w=460
            // with four configs gives seg=(460-24-12)/4=106.
            int gap = 4, seg = (w - 24 - gap * (count - 1)) / count;
            for (int i = 0; i < count; i++) {
                int sx = left + 12 + i * (seg + gap);
                g.m_280509_(sx, top, sx + seg, top + 3, Theme.TRACK_OFF);
                // Earlier configs are full and drawn in GOOD. The current config fills by its
                // phase progress in ACCENT. Later configs stay empty.
                double frac = (i < config) ? 1.0 : (i == config) ? PresetBenchmark.phaseProgress() : 0.0;
                if (frac > 0)
                    g.m_280509_(sx, top, sx + (int) Math.round(seg * frac), top + 3,
                            i < config ? Theme.GOOD : Theme.ACCENT);
            }
            // The measure phase stops here, so the panel below is drawn only in the other phases.
            return;
        }
        GuiRenderer.panel(g, left, top, w, h);
        int tx = left + 12, tw = w - 24;
        String name = BenchReport.configName(config, PresetBenchmark::translate);
        GuiRenderer.chart(g, tx, top + 9, Theme.ACCENT);
        double fps = PresetBenchmark.liveFps();
        // The FPS text stays empty until a positive reading exists, so fpsWidth is 0 and the
        // header gets the extra room.
        String fpsText = fps > 0 ? Math.round(fps) + " FPS" : "";
        int fpsWidth = f_96547_.m_92895_(fpsText);
        String header = Component.m_237110_("refine.bench.run.title", name, config + 1, count).getString();
        // The header width leaves 16 pixels for the chart icon, plus the FPS width and an 8-pixel
        // gap. The FPS text is right-aligned 12 pixels inside the panel edge.
        g.m_280056_(f_96547_, OptionWidget.fit(header, tw - 16 - fpsWidth - 8), tx + 16, top + 10, Theme.TEXT,
                false);
        g.m_280056_(f_96547_, fpsText, left + w - 12 - fpsWidth, top + 10, Theme.ACCENT, false);
        boolean measure = PresetBenchmark.phase() == PresetBenchmark.Phase.MEASURE;
        // Waiting means a non-measure phase has reached full progress. The line then shows the
        // rounded phaseSeconds next to the fixed 64, while other phases show the progress as a
        // percentage.
        boolean waiting = !measure && PresetBenchmark.phaseProgress() >= 1.0;
        String phaseKey = waiting ? "refine.bench.run.wait"
                : measure ? "refine.bench.run.measure" : "refine.bench.run.settle";
        Component phaseLine = waiting
                ? Component.m_237110_(phaseKey, Math.round(PresetBenchmark.phaseSeconds()),
                Math.round(64.0))
                : Component.m_237110_(phaseKey, Math.round(PresetBenchmark.phaseProgress() * 100));
        String phase = phaseLine.getString();
        g.m_280056_(f_96547_, OptionWidget.fit(phase, tw), tx, top + 24,
                measure ? Theme.ACCENT : waiting ? Theme.WARN : Theme.TEXT_DIM, false);
        int gap = 4, seg = (tw - gap * (count - 1)) / count, y = top + 38;
        for (int i = 0; i < count; i++) {
            int sx = tx + i * (seg + gap);
            g.m_280509_(sx, y, sx + seg, y + 3, Theme.TRACK_OFF);
            // The current config's segment is split into halves. Outside measure, progress 0.4
            // gives 0.2. In measure, the same progress gives 0.5+0.2=0.7.
            double frac = i < config ? 1.0
                    : i == config ? (measure ? 0.5 + 0.5 * PresetBenchmark.phaseProgress()
                    : 0.5 * PresetBenchmark.phaseProgress()) : 0.0;
            if (frac > 0)
                g.m_280509_(sx, y, sx + (int) Math.round(seg * frac), y + 3,
                        i < config ? Theme.GOOD : Theme.ACCENT);
        }
        String hint = Component.m_237115_("refine.bench.run.hint").getString();
        g.m_280056_(f_96547_, OptionWidget.fit(hint, tw), tx, top + 47, Theme.TEXT_FAINT, false);
    }

    @Override
    public void m_280273_(GuiGraphics g) {
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
