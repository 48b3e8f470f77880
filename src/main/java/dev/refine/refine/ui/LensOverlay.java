/*
 * Draws the in-game HUD overlays: an optional profiler HUD, a fading "lens" panel with a
 * frame-time sparkline and stats, a compact FPS counter, and a batched replacement for the debug
 * text. `renderOverlays` runs each frame and calls `render`, which records the time since its
 * previous call into a fixed ring of frame times. That ring, the `lastFrame` timestamp and the
 * `visible` fade are instance state on the single `INSTANCE`. Both panels measure and fit their
 * strings first, then pass one drawing closure to `m_286007_`, or run it directly when
 * `DevFlags.LEGACY_HUD_BATCH` is set.
 */
package dev.refine.refine.ui;

import dev.refine.Initializer;
import dev.refine.config.Config;
import dev.refine.refine.ReFinePace;
import dev.refine.refine.core.GpuFrameTimer;
import dev.refine.refine.dev.DevFlags;
import dev.refine.refine.framegen.FrameGen;
import dev.refine.refine.scale.RefineScale;
import dev.refine.refine.sync.FramePacer;
import dev.refine.render.chunk.WorldRenderer;
import dev.refine.render.profiling.ProfilerOverlay;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;

public final class LensOverlay {

    /**
     * The constructor is private, so this is the only instance and the only owner of the
     * frame-time history.
     */
    public static final LensOverlay INSTANCE = new LensOverlay();

    /**
     * Capacity of the frame-time ring; the sparkline draws at most min(count, sparkline width)
     * bars from it.
     */
    private static final int SAMPLES = 120;
    private static final int PANEL_HEIGHT = 82;

    /**
     * Ring buffer: head is the next slot to write and count is how many slots are valid, up to
     * SAMPLES. Writes start at index 0, so until the ring wraps the valid entries are exactly
     * slots 0..count-1.
     */
    private final float[] frameMs = new float[SAMPLES];
    private int head;
    private int count;
    /**
     * nanoTime of the previous render call; 0 means there was no previous call, so the first frame
     * records nothing.
     */
    private long lastFrame;

    /**
     * Fade level from 0 to 1 with a 90 ms half-life. render slides the panel in from the left by
     * up to 24 px as this rises.
     */
    private final Theme.Smooth visible = new Theme.Smooth(0f, 90f);

    private LensOverlay() {
    }

    /**
     * Draws the profiler HUD (when enabled), the lens panel and the compact FPS counter.
     */
    public static void renderOverlays(GuiGraphics g) {
        Minecraft mc = Minecraft.m_91087_();
        if (ProfilerOverlay.shouldRender && ProfilerOverlay.INSTANCE != null && !mc.f_91066_.f_92063_) {
            ProfilerOverlay.INSTANCE.render(g);
        }
        // counter returns early whenever lensOverlay is on, so the lens panel and the compact
        // counter never show together.
        INSTANCE.render(g);
        counter(g, mc);
    }

      public static void renderDebugTextBatched(
            CustomizeGuiOverlayEvent.DebugText e) {
        // These early returns leave the event's lists untouched; the lists are cleared only after
        // this method has drawn them itself.
        if (DevFlags.LEGACY_HUD_BATCH) return;
        List<String> left = e.getLeft();
        List<String> right = e.getRight();
        if (left.isEmpty() && right.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        if (font == null) return;
        GuiGraphics g = e.getGuiGraphics();
        int screenW = e.getWindow().m_85445_();
        // One pre-pass for every background, drawn before the single text pass, so no rectangle can
        // land on top of an earlier row's glyphs.
        g.m_286007_(() -> {
            // Each row is 9 px tall, starting at top = 2. A box spans top-1..top+8, so row 0
            // covers y 1..10 and row 1 covers 10..19: the boxes touch but do not overlap.
            int top = 2;
            for (int i = 0; i < left.size(); i++) {
                String msg = left.get(i);
                // Null or empty entries get no box but still advance top, so they stay as blank
                // spacer rows.
                if (msg != null && !msg.isEmpty()) g.m_280509_(1, top - 1, 2 + font.m_92895_(msg) + 1, top + 8, 0x90505050);
                top += 9;
            }
            top = 2;
            for (int i = 0; i < right.size(); i++) {
                String msg = right.get(i);
                if (msg != null && !msg.isEmpty()) {
                    int w = font.m_92895_(msg);
                    // Right-aligned 2 px from the edge: with screenW 854 and a 100 px line, x =
                    // 752 and the box spans 751..853.
                    int x = screenW - 2 - w;
                    g.m_280509_(x - 1, top - 1, x + w + 1, top + 8, 0x90505050);
                }
                top += 9;
            }
            top = 2;
            // The text passes repeat the same row arithmetic, so each line of glyphs sits on its
            // own box.
            for (int i = 0; i < left.size(); i++) {
                String msg = left.get(i);
                if (msg != null && !msg.isEmpty()) g.m_280056_(font, msg, 2, top, 0xE0E0E0, false);
                top += 9;
            }
            top = 2;
            for (int i = 0; i < right.size(); i++) {
                String msg = right.get(i);
                if (msg != null && !msg.isEmpty()) {
                    int w = font.m_92895_(msg);
                    int x = screenW - 2 - w;
                    g.m_280056_(font, msg, x, top, 0xE0E0E0, false);
                }
                top += 9;
            }
        });
        // The lines were drawn in the pass above; clear the lists.
        left.clear();
        right.clear();
    }

    /**
     * Passes the limit option, a window value, a second option value and frame-gen state to
     * LensLogic; render turns the result into the per-frame budget line.
     */
    public static int targetFps(Minecraft mc) {
        int limit = mc.f_91066_.m_232035_().m_231551_();
        return LensLogic.targetFps(
                limit, mc.m_91268_().m_85377_(), mc.f_91066_.m_231817_().m_231551_(),
                FrameGen.active());
    }

    private static void counter(GuiGraphics g, Minecraft mc) {
        Config config = Initializer.CONFIG;
        // The counter shows only when fpsCounter is on and the lens panel is off.
        if (config == null || !config.fpsCounter || config.lensOverlay) return;
        if (mc.f_91066_.f_92063_ || mc.f_91066_.f_92062_) return;

        FrameWindow.Stats s = FrameMeter.stats();
        // Nothing is drawn until FrameMeter has recorded at least one frame.
        if (s.frames == 0) return;

        Font f = mc.f_91062_;
        String fpsS = String.valueOf(Math.round(s.fps));
        String detail = Component.m_237110_("refine.counter.detail", Math.round(s.low1),
                String.format(Locale.ROOT, "%.2f", s.avgMs)).getString();
        double shown = FrameMeter.shownFps();
        if (shown > 0) detail += " · " + Component.m_237110_("refine.counter.shown", Math.round(shown)).getString();

        // The number is drawn at 1.5x scale, so its layout width is the scaled width, rounded: a
        // 12 px string takes 18 px.
        int numW = Math.round(f.m_92895_(fpsS) * 1.5f);
        int screenW = mc.m_91268_().m_85445_();
        // The box is the wider of (number + 4 + "FPS") and the detail line, plus 12, capped at
        // max(80, screenW - 8). Example: 18 + 4 + 18 = 40 against a 120 px detail gives 132; on a
        // 100 px screen the cap is 92.
        int w = Math.min(Math.max(numW + 4 + f.m_92895_("FPS"), f.m_92895_(detail)) + 12, Math.max(80, screenW - 8));
        int h = 30;
        int x = 4;
        int y = 4;
        int color = LensLogic.healthColor(s.fps, targetFps(mc));
        // The detail starts at x + 7, so fitting it to w - 10 leaves 3 px before the right edge.
        String fittedDetail = fit(f, detail, Math.max(1, w - 10));
        Runnable draw = () -> {
            g.m_280509_(x, y, x + w, y + h, 0xC0101418);
            g.m_280509_(x, y, x + 2, y + h, Theme.ACCENT);
            // Push, translate, scale, pop: only the number is enlarged, and it is drawn at 0,0 in
            // the scaled space.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + 7, y + 4, 0);
            g.m_280168_().m_85841_(1.5f, 1.5f, 1f);
            g.m_280056_(f, fpsS, 0, 0, color, false);
            g.m_280168_().m_85849_();
            g.m_280056_(f, "FPS", x + 7 + numW + 4, y + 8, Theme.TEXT_DIM, false);
            g.m_280056_(f, fittedDetail, x + 7, y + 19, Theme.TEXT_DIM, false);
        };
        if (DevFlags.LEGACY_HUD_BATCH) draw.run();
        else g.m_286007_(draw);
    }

    public void render(GuiGraphics g) {
        Minecraft mc = Minecraft.m_91087_();
        // The panel fades out rather than vanishing when the config is missing, lensOverlay is
        // off, or either of the two option flags is set.
        boolean on = Initializer.CONFIG != null
                && Initializer.CONFIG.lensOverlay
                && !mc.f_91066_.f_92063_
                && !mc.f_91066_.f_92062_;
        // Only the target changes here; visible.get() moves the value toward it over time.
        visible.set(on ? 1f : 0f);

        long now = System.nanoTime();
        // One sample per render call: the elapsed time between calls in milliseconds.
        if (lastFrame != 0) sample((now - lastFrame) / 1.0e6f);
        lastFrame = now;

        float v = visible.get();
        // Returns after sampling, so the history keeps filling while the panel is hidden, and
        // drawing stops once the fade is nearly zero.
        if (v <= 0.01f || count == 0) return;

        float avg = 0;
        // The ring order does not matter for the mean, because every one of the first count slots
        // holds a valid sample.
        for (int i = 0; i < count; i++) avg += frameMs[i];
        avg /= count;

        FrameWindow.Stats stats = FrameMeter.stats();
        double shown = FrameMeter.shownFps();
        int limit = mc.f_91066_.m_232035_().m_231551_();
        int target = targetFps(mc);
        // The frame budget at the target rate, e.g. 1000 / 60 ≈ 16.67 ms.
        float budgetMs = 1000f / target;

        Font f = mc.f_91062_;
        String fpsS = String.valueOf(Math.round(stats.fps));
        String lowS = Component.m_237110_("refine.lens.low", Math.round(stats.low1)).getString();
        int pending = 0;
        try {
            // If the renderer or dispatcher lookup throws, the uploads line shows 0 pending.
            pending = WorldRenderer.getInstance().getTaskDispatcher().getPendingUploads();
        } catch (Throwable ignored) {
        }
        String up = Component.m_237110_("refine.lens.uploads", pending,
                String.format(Locale.ROOT, "%.1f", ReFinePace.worstFrameNs / 1.0e6)).getString();
        String lt = Component.m_237110_("refine.lens.light", ReFinePace.lightBacklog,
                String.format(Locale.ROOT, "%.1f", ReFinePace.lightWorstFrameNs / 1.0e6)).getString();
        double gpu = GpuFrameTimer.smoothedMs();
        // A non-positive smoothed GPU time falls back to the "n/a" string.
        String gpuS = gpu > 0
                ? Component.m_237110_("refine.lens.gpu", String.format(Locale.ROOT, "%.1f", gpu)).getString()
                : Component.m_237115_("refine.lens.gpu.na").getString();
        if (shown > 0) gpuS += " · " + Component.m_237110_("refine.counter.shown", Math.round(shown)).getString();
        String scaleS = RefineScale.describe();
        String scaleLine = scaleS != null ? scaleS : "";
        String syncS = "";
        // The sync status appears only when the pacer is enabled and the limit is below
        // LensLogic.UNLIMITED_FPS.
        if (FramePacer.enabled && limit < LensLogic.UNLIMITED_FPS) {
            syncS = Component.m_237110_("refine.lens.sync", Math.round(FramePacer.jitterUs())).getString();
        }

        // Layout: size the panel to its widest line, then fit each string to the column it is drawn in.
        int numW = Math.round(f.m_92895_(fpsS) * 1.5f);
        int fpsGroupW = 10 + numW + f.m_92895_("FPS");   // the left stats column: number + "FPS" + gaps
        int lowMin = f.m_92895_(lowS);
        int leftMin = fpsGroupW + 8 + lowMin + 6;     // left column + gap + low-1% + right pad
        int content = Math.max(leftMin, Math.max(f.m_92895_(gpuS), Math.max(f.m_92895_(scaleLine),
                Math.max(f.m_92895_(up), f.m_92895_(lt)))));
        // Sync and GPU share the y + 60 row, so the content must hold both strings plus an 8 px
        // gap.
        if (!syncS.isEmpty()) content = Math.max(content, f.m_92895_(gpuS) + 8 + f.m_92895_(syncS));

        int w = LensLogic.panelWidth(content, mc.m_91268_().m_85445_());
        int inner = Math.max(1, w - LensLogic.PANEL_PADDING);  // text area between the 8px side pads
        // The low-1% text is right-aligned at x + w - 6, so its width is limited to keep it right
        // of the FPS group.
        int lowMax = Math.max(1, w - fpsGroupW - 14);          // low-1%: right-pad + breathing room
        lowS = fit(f, lowS, lowMax);
        up = fit(f, up, inner);
        lt = fit(f, lt, inner);
        // GPU text shares its row with the sync text, so it loses the sync width plus the 8 px
        // gap.
        int gpuMax = syncS.isEmpty() ? inner : Math.max(1, inner - f.m_92895_(syncS) - 8);
        gpuS = fit(f, gpuS, gpuMax);
        scaleLine = fit(f, scaleLine, inner);

        // Slide-in: at v = 1, x = 4; at v = 0.5, x = 4 - 12 = -8.
        int x = 4 - Math.round((1f - v) * 24);
        int y = 4;

        // The fade is applied by scaling each color's alpha by v.
        int fpsCol = Theme.alpha(LensLogic.healthColor(stats.fps, target), v);
        int textDimCol = Theme.alpha(Theme.TEXT_DIM, v);
        float avgFinal = avg;   // effectively-final capture of `avg` for the lambda below
        String lowFinal = lowS;
        String upFinal = up;
        String ltFinal = lt;
        String gpuFinal = gpuS;
        String scaleFinal = scaleLine;
        String syncFinal = syncS;
        Runnable draw = () -> {
            // The two rectangles are each inset by 1 px on different axes, so their union leaves
            // the four corner pixels undrawn.
            g.m_280509_(x + 1, y, x + w - 1, y + PANEL_HEIGHT, Theme.alpha(0xE0101418, v));
            g.m_280509_(x, y + 1, x + w, y + PANEL_HEIGHT - 1, Theme.alpha(0xE0101418, v));
            g.m_280509_(x, y + 2, x + 2, y + PANEL_HEIGHT - 2, Theme.alpha(Theme.ACCENT, v));

            int sx = x + 8;
            int sy = y + 22;
            int sw = w - LensLogic.PANEL_PADDING;
            int sh = 14;
            g.m_280509_(sx, sy, sx + sw, sy + sh, Theme.alpha(Theme.TRACK, v));
            // The vertical scale is twice the average frame time, at least 1 ms, so a typical
            // frame reaches about mid-height: an 8 ms average gives a 16 ms scale.
            float scale = Math.max(1f, avgFinal * 2f);
            for (int i = 0; i < count && i < sw; i++) {
                // i = 0 is the newest sample and lands in the rightmost column. Adding SAMPLES
                // keeps the index non-negative: with head 0 and i 0 the index is 119.
                float ms = frameMs[(head - 1 - i + SAMPLES) % SAMPLES];
                int bh = sh - LensLogic.sparkY(ms, scale, sh);
                // Bars are colored against the average: with a 10 ms average, frames over 18 ms
                // are BAD and frames over 13 ms are WARN.
                int col = ms > avgFinal * 1.8f ? Theme.BAD : ms > avgFinal * 1.3f ? Theme.WARN : Theme.ACCENT_DIM;
                g.m_280509_(sx + sw - 1 - i, sy + sh - bh, sx + sw - i, sy + sh, Theme.alpha(col, v));
            }
            // The budget line uses the same scale as the bars and turns BAD when the average frame
            // exceeds the budget.
            int budgetY = sy + LensLogic.sparkY(budgetMs, scale, sh);
            g.m_280509_(sx, budgetY, sx + sw, budgetY + 1, Theme.alpha(avgFinal > budgetMs ? Theme.BAD : Theme.ACCENT_DIM, v));

            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x + 8, y + 6, 0);
            g.m_280168_().m_85841_(1.5f, 1.5f, 1f);
            g.m_280056_(f, fpsS, 0, 0, fpsCol, false);
            g.m_280168_().m_85849_();
            g.m_280056_(f, "FPS", x + 10 + numW, y + 10, textDimCol, false);
            // Right-aligned 6 px inside the panel's right edge, in the same band as the FPS
            // number.
            g.m_280056_(f, lowFinal, x + w - 6 - f.m_92895_(lowFinal), y + 7, textDimCol, false);

            // left: uploads / light backlog / gpu / scale, one line each 10px apart; right: frame-sync
            // status. Every string was fit-clamped above to its own column, so none of them can draw
            // past the panel's right edge.
            g.m_280056_(f, upFinal, x + 8, y + 40, textDimCol, false);
            g.m_280056_(f, ltFinal, x + 8, y + 50, textDimCol, false);
            g.m_280056_(f, gpuFinal, x + 8, y + 60, textDimCol, false);
            g.m_280056_(f, scaleFinal, x + 8, y + 70, textDimCol, false);
            if (!syncFinal.isEmpty()) g.m_280056_(f, syncFinal, x + w - 6 - f.m_92895_(syncFinal), y + 60, textDimCol, false);
        };
        if (DevFlags.LEGACY_HUD_BATCH) draw.run();
        else g.m_286007_(draw);
    }

    /** Clamp {@code s} to {@code maxWidth} px in {@code f}, appending "..." when it has to cut. */
    private static String fit(Font f, String s, int maxWidth) {
        // A null string becomes "". A string that already fits, or a maxWidth of 0 or less, is
        // returned unchanged.
        if (s == null || s.isEmpty() || maxWidth <= 0 || f.m_92895_(s) <= maxWidth) return s == null ? "" : s;
        String dots = "...";
        int dotsW = f.m_92895_(dots);
        // When the width cannot even hold the dots, the string is cut plainly with no ellipsis.
        if (maxWidth <= dotsW) return f.m_92834_(s, maxWidth);
        // Example: maxWidth 50 with 9 px dots cuts the text to 41 px and then appends "...".
        return f.m_92834_(s, maxWidth - dotsW) + dots;
    }

    private void sample(float ms) {
        // Gaps of 0 ms or less, or over two seconds, are not recorded, so one long gap cannot
        // stretch the sparkline scale.
        if (ms <= 0 || ms > 2000) return;
        frameMs[head] = ms;
        // head wraps around the ring. Once count reaches SAMPLES it stays there, and each new
        // sample overwrites the oldest.
        head = (head + 1) % SAMPLES;
        if (count < SAMPLES) count++;
    }

}
