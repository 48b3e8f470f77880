/*
 * Shows the outcome of one benchmark as a scrolling panel with a fixed header and a fixed action
 * row. m_7856_ computes the panel geometry and builds the footer buttons. m_88315_ then draws
 * bars, a metric grid or cards, and a verdict, and records where each was drawn. The click handler
 * reads those recorded positions back to map a pointer onto a run. The selected index is shared by
 * drawing, clicking, the arrow keys and the choose button, and select() keeps it in range. Picking
 * a preset never applies it here; the settings screen gets it through choosePreset.
 */
package dev.refine.config.gui;

import dev.refine.config.gui.widget.OptionWidget;
import dev.refine.config.gui.widget.VAbstractWidget;
import dev.refine.config.gui.widget.VButtonWidget;
import dev.refine.refine.bench.BenchPlan;
import dev.refine.refine.bench.BenchReport;
import dev.refine.refine.bench.BenchResult;
import dev.refine.refine.bench.BenchRun;
import dev.refine.refine.bench.PresetBenchmark;
import dev.refine.refine.ui.Theme;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/**
 * The result of one benchmark run: a summary up top, one bar per configuration, a metric
 * table, a verdict in plain language, and actions that hand the chosen preset to the
 * settings screen instead of applying it immediately.
 */
public final class BenchmarkResultScreen extends Screen {
    /**
     * Pixel height of one bar row; the click handler divides by the same value to turn a y offset
     * into a run index.
     */
    private static final int BAR_ROW = 16;
    private static final int ROW = 12;       // one metric row of the table
    private static final int HEADER_ROW = 16; // the configuration names above it
    /** Below this column width the metric table becomes readable cards instead of a squeezed grid. */
    public static final int MIN_COLUMN_WIDTH = 56;
    /** From this column width on, the quality rows are shown as well. */
    public static final int QUALITY_COLUMN_WIDTH = 72;
    /**
     * Card height and gap also set the card pitch of 56 px that the click handler uses to map a y
     * offset to a card.
     */
    public static final int CARD_HEIGHT = 50;
    public static final int CARD_GAP = 6;
    /** The configuration drawn with a sparkle and preselected on entry. */
    private static final int SMART_CONFIG = 4;

    /**
     * The geometry of the metric table: the label and column widths, and whether the
     * columns fit or the table switches to cards.
     */
    public record Columns(int labelWidth, int columnWidth, int runs, boolean cards, boolean quality) {}

    /**
     * Label width is 26% of the table width, clamped to 70..150; the rest is shared evenly among
     * the runs. Example: width 400 with 5 runs gives label 104 and column (400-104)/5 = 59. That
     * is not cards (59 ≥ 56) and has no quality rows (59 < 72). Width 200 gives label 70 and
     * column 26, which switches to cards.
     */
    public static Columns columns(int tableWidth, int runs) {
        // At least one column, so zero runs cannot divide by zero.
        int n = Math.max(1, runs);
        int label = Math.max(70, Math.min(150, tableWidth * 26 / 100));
        int column = Math.max(0, (tableWidth - label) / n);
        return new Columns(label, column, n,
                column < MIN_COLUMN_WIDTH,
                column >= QUALITY_COLUMN_WIDTH);
    }

    /**
     * The run list is indexed by selected and by the column and card positions, so its order is
     * the on-screen order.
     */
    private final BenchResult result;
    private final Supplier<Screen> back;
    private final List<VButtonWidget> buttons = new ArrayList<>();
    /**
     * Kept as a field because updateChoose rewrites its label, tooltip and active flag whenever
     * the selection changes.
     */
    private VButtonWidget choose;

    /**
     * Panel rectangle and inner padding, recomputed on every m_7856_ call.
     */
    private int left, top, w, h, pad;
    /** The scrolling region holding everything between the header and the buttons. */
    private int contentTop, contentBottom, footerY;
    /**
     * scroll is the pixel offset into the content; contentHeight is measured during each render
     * and bounds the scroll range.
     */
    private int scroll, contentHeight;
    /** The configuration the user most recently pointed at — preselected on entry. */
    private int selected;
    /**
     * True after a key press and false after mouse movement or a click; render copies it into
     * VAbstractWidget.focusVisible so focus rings show only while using the keyboard.
     */
    private boolean keyboard;
    // Layout of the last measured frame, for hit-testing clicks on the drawn shapes.
    private int barsTop, barsLeft, tableTop, tableBottom, columnsLeft, columnWidth;
    private boolean cardTable;

    public BenchmarkResultScreen(BenchResult result, Supplier<Screen> back) {
        super(Component.m_237115_("refine.bench.result.title"));
        this.result = result;
        this.back = back;
        // Starts on the run measured with SMART_CONFIG if present, otherwise on the first run
        // (indexOf returns -1, clamped to 0).
        this.selected = Math.max(0, indexOf(SMART_CONFIG));
    }

    /**
     * Linear search for the first run whose config equals the given one; returns -1 when none
     * matches.
     */
    private int indexOf(int config) {
        for (int i = 0; i < result.runs().size(); i++) if (result.runs().get(i).config() == config) return i;
        return -1;
    }

    private static String tr(String key, Object... args) { return PresetBenchmark.translate(key, args); }

    @Override
    protected void m_7856_() {
        // Paired with MenuScale.restore in m_7861_.
        MenuScale.apply(this.f_96541_);
        this.f_96543_ = this.f_96541_.m_91268_().m_85445_();
        this.f_96544_ = this.f_96541_.m_91268_().m_85446_();
        // Removes the widgets from a previous build, so a resize does not stack duplicate buttons;
        // cardTable is reset until the next render measures again.
        this.m_169413_();
        buttons.clear();
        cardTable = false;

        // Without a supported layout the panel fills the window: the content stays
        // readable and only scrolls.
        var layout = SettingsLayout.supported(this.f_96543_, this.f_96544_)
                ? SettingsLayout.of(this.f_96543_, this.f_96544_) : null;
        // compact is only true when a supported layout reports it, and it only narrows the padding
        // from 14 to 10.
        boolean compact = layout != null && layout.compact();
        if (layout != null) {
            this.w = layout.width(); this.h = layout.height();
            this.left = layout.x(); this.top = layout.y();
        } else {
            // Fallback fills the window minus a 6 px margin each side, but never below 240×160.
            // Example: a window 200 wide gives w 240 and left max(0, -20) = 0, so the panel
            // overhangs the right edge instead of going negative.
            this.w = Math.max(240, this.f_96543_ - 12);
            this.h = Math.max(160, this.f_96544_ - 12);
            this.left = Math.max(0, (this.f_96543_ - this.w) / 2);
            this.top = Math.max(0, (this.f_96544_ - this.h) / 2);
        }
        this.pad = compact ? 10 : 14;
        // The body sits between the header and one action row pinned to the footer, so the
        // buttons stay reachable however long the verdict grows or however small the window.
        this.contentTop = this.top + 46;
        this.footerY = this.top + this.h - 12 - 20;
        this.contentBottom = this.footerY - 8;
        int buttonHeight = 20;

        Component doneLabel = CommonComponents.f_130655_;
        Component againLabel = Component.m_237115_("refine.bench.again");
        // Both secondary buttons share one width: the wider label plus 24, clamped to 64..96.
        int secondary = Math.max(64, Math.min(96,
                Math.max(this.f_96547_.m_92852_(doneLabel), this.f_96547_.m_92852_(againLabel)) + 24));
        int chooseText = 0;
        // Measures the choose label for every config from 1 up, so the button keeps one width
        // however the selection changes its text.
        for (int config = 1; config < BenchPlan.CONFIGS.length; config++)
            chooseText = Math.max(chooseText, this.f_96547_.m_92895_(tr("refine.bench.choose",
                    BenchReport.configName(config, BenchmarkResultScreen::tr))));
        // The widest label plus 24 is clamped to 96..160, then limited to what is left after the
        // padding, one secondary button and a gap, and never below 60.
        int chooseWidth = Math.max(60, Math.min(Math.max(96, Math.min(160, chooseText + 24)), this.w - 2 * this.pad - secondary - 6));

        // Right to left; "done" and "choose" are always placed, the optional actions only
        // when they still fit.
        int x = this.left + this.w - this.pad, min = this.left + this.pad;
        VButtonWidget done = this.button(x -= secondary, this.footerY, secondary, buttonHeight, doneLabel, b -> m_7379_());
        done.setTooltip(Component.m_237115_("refine.bench.done.tooltip"));
        this.choose = this.button(x -= (chooseWidth + 6), this.footerY, chooseWidth, buttonHeight, Component.m_237119_(), b -> choosePreset());
        this.choose.setPrimary(true);
        if (x - secondary - 6 >= min)
            this.button(x -= (secondary + 6), this.footerY, secondary, buttonHeight, againLabel, b -> this.f_96541_.m_91152_(new BenchmarkScreen(back)))
                    .setTooltip(Component.m_237115_("refine.bench.again.tooltip"));
        // The square folder button needs a saved report and one more button-height of room.
        if (result.report() != null && x - buttonHeight - 6 >= min) {
            VButtonWidget folder = this.button(x -= (buttonHeight + 6), this.footerY, buttonHeight, buttonHeight,
                    Component.m_237119_(), b -> Util.m_137581_().m_137644_(result.report().getParent().toFile()));
            folder.setIcon(GuiRenderer::folder, 10).setField(true);
            folder.setTooltip(Component.m_237110_("refine.bench.folder.tooltip", result.report().getFileName().toString()));
        }
        // Sets the choose button's text and active state for the preselected run before focus is
        // chosen from it.
        updateChoose();
        // Focus starts on choose when it is enabled, otherwise on done.
        this.m_7522_(choose.active ? choose : done);
        ((VButtonWidget) this.m_7222_()).m_93692_(true);
    }

    /**
     * Every button goes both into buttons, which the screen draws, clicks and tabs through itself,
     * and into the screen's own child list.
     */
    private VButtonWidget button(int x, int y, int bw, int bh, Component text, Consumer<VButtonWidget> action) {
        var b = new VButtonWidget(x, y, bw, bh, text, action);
        buttons.add(b);
        this.m_7787_(b);
        return b;
    }

    /**
     * Choose is enabled only when BenchPlan.preset maps the selected run's config to a preset
     * index ≥ 0. Otherwise it shows the "none" text and the tooltip that the configuration is the
     * user's own. With no runs it is always disabled.
     */
    private void updateChoose() {
        var run = result.runs().isEmpty() ? null : result.runs().get(selected);
        boolean preset = run != null && BenchPlan.preset(run.config()) >= 0;
        String name = run == null ? "" : BenchReport.configName(run.config(), BenchmarkResultScreen::tr);
        choose.setMessage(preset ? Component.m_237110_("refine.bench.choose", name) : Component.m_237115_("refine.bench.choose.none"));
        choose.active = preset;
        choose.setTooltip(Component.m_237115_(preset ? "refine.bench.choose.tooltip" : "refine.bench.choose.yours"));
    }

    /**
     * Out-of-range indices are ignored, which is what stops the arrow keys at either end.
     */
    private void select(int index) {
        if (index < 0 || index >= result.runs().size()) return;
        selected = index;
        updateChoose();
    }

    /** "Use this preset" hands the configuration to the settings screen instead of applying it here. */
    private void choosePreset() {
        // The target screen is built before switching. The preset is handed over only when it is
        // valid and the target is a VOptionScreen; in every case the screen switches to the
        // target.
        int preset = BenchPlan.preset(result.runs().get(selected).config());
        Screen target = back.get();
        if (preset >= 0 && target instanceof VOptionScreen settings) settings.choosePreset(preset);
        this.f_96541_.m_91152_(target);
    }

    @Override
    public void m_7379_() { this.f_96541_.m_91152_(back.get()); }

    @Override public void m_7861_() { MenuScale.restore(this.f_96541_); }

    @Override
    public void m_94757_(double mouseX, double mouseY) { this.keyboard = false; super.m_94757_(mouseX, mouseY); }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // One wheel step moves three table rows (36 px), and a positive delta scrolls up; the
        // result is clamped to the valid range.
        this.scroll = clampScroll(this.scroll - (int) (delta * ROW * 3));
        return true;
    }

    private int clampScroll(int value) {
        // The range is 0 up to the content height minus the visible band, and never negative.
        // Example: content 300 and band 200 allow 0..100; content shorter than the band allows
        // only 0.
        return Math.max(0, Math.min(Math.max(0, this.contentHeight - (this.contentBottom - this.contentTop)), value));
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        this.keyboard = false;
        // Iterates over a copy, so a change to buttons during a click cannot disturb the loop.
        for (VButtonWidget b : List.copyOf(buttons))
            if (b.m_6375_(mouseX, mouseY, button)) { this.m_7522_(b); return true; }
        // A click on a bar, a table column or a card selects that configuration.
        if (button != 0 || mouseY < this.contentTop || mouseY >= this.contentBottom) return false;
        // Only the left button inside the scrolling band reaches the hit tests below.
        int n = result.runs().size();
        if (mouseY >= this.barsTop && mouseY < this.barsTop + n * BAR_ROW
                && mouseX >= this.left + this.pad && mouseX < this.left + this.w - this.pad) {
            // Example: barsTop 100 and mouseY 135 give (35/16) = row 2.
            select((int) ((mouseY - this.barsTop) / (double) BAR_ROW));
            return true;
        }
        // Positions come from the last render. In card mode columnsLeft and columnWidth span the
        // whole card width, so this test also covers cards.
        if (mouseY >= this.tableTop && mouseY < this.tableBottom && mouseX >= this.columnsLeft && this.columnWidth > 0) {
            // Cards are stacked, so the index comes from y with a 56 px pitch; grid columns sit
            // side by side, so it comes from x.
            int index = this.cardTable
                    ? (int) ((mouseY - this.tableTop) / (double) (CARD_HEIGHT + CARD_GAP))
                    : (int) ((mouseX - this.columnsLeft) / (double) this.columnWidth);
            if (index >= 0 && index < n) { select(index); return true; }
        }
        return false;
    }

    /** Left/right walk between configurations, up/down scroll. */
    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Any key press turns focus rings on.
        this.keyboard = true;
        // select ignores any step past either end.
        if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT) {
            select(selected + (key == GLFW.GLFW_KEY_RIGHT ? 1 : -1));
            return true;
        }
        if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_UP) {
            // Up and down are mapped to wheel deltas of +1 and -1.
            return m_6050_(0, 0, key == GLFW.GLFW_KEY_UP ? 1 : -1);
        }
        if (key == GLFW.GLFW_KEY_TAB) { // Tab walks the controls, wrapping around both ends of the group.
            // Only enabled buttons take part. The list is in placement order, right to left, so
            // forward steps move leftwards across the footer.
            List<VButtonWidget> active = buttons.stream().filter(b -> b.active).toList();
            if (!active.isEmpty()) {
                int i = active.indexOf(this.m_7222_());
                // An unfocused start (-1) becomes 0 when going backwards, so the first backward
                // step wraps to the last entry, while a forward step lands on the first.
                if (i < 0 && m_96638_()) i = 0;
                // Example with 3 buttons: index 2 forward gives floorMod(3, 3) = 0, index 0
                // backward gives floorMod(-1, 3) = 2. Backward is chosen when m_96638_() is true.
                var next = active.get(Math.floorMod(i + (m_96638_() ? -1 : 1), active.size()));
                this.m_7522_(next);
                next.m_93692_(true);
            }
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public void m_7522_(GuiEventListener listener) {
        // Clears the visual focus on the button losing focus, so at most one of these buttons
        // shows it.
        if (this.m_7222_() instanceof VButtonWidget previous && previous != listener) previous.m_93692_(false);
        super.m_7522_(listener);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        GuiRenderer.guiGraphics = g;
        GuiRenderer.setPoseStack(g.m_280168_());
        VAbstractWidget.focusVisible = keyboard;
        GuiRenderer.backdrop(g, this.f_96541_, this, this.f_96543_, this.f_96544_);
        GuiRenderer.panel(g, this.left, this.top, this.w, this.h);
        int tx = this.left + this.pad, tw = this.w - 2 * this.pad;
        GuiRenderer.chart(g, tx, this.top + 13, Theme.ACCENT);
        // The run's timestamp is formatted in the local time zone; runs with 4 or more measured
        // turns are labelled full, fewer quick.
        String date = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(result.epochMillis()));
        String mode = tr(result.measureTurns() >= 4 ? "refine.bench.mode.full" : "refine.bench.mode.quick");
        String right = date + " · " + mode;
        // The date and mode take at most half the text width. The title gets the rest, minus its
        // 16 px icon lane and a 10 px gap.
        int rightW = Math.min(this.f_96547_.m_92895_(right), tw / 2);
        g.m_280056_(this.f_96547_, OptionWidget.fit(this.f_96539_.getString(), tw - 16 - rightW - 10), tx + 16, this.top + 14, Theme.TEXT, false);
        g.m_280056_(this.f_96547_, OptionWidget.fit(right, rightW), this.left + this.w - this.pad - rightW, this.top + 14, Theme.TEXT_FAINT, false);

        String machine = tr("refine.bench.machine", result.gpu(),
                result.width() + "×" + result.height(), result.refreshRate(),
                result.cpuThreads(), result.heapMiB());
        g.m_280056_(this.f_96547_, OptionWidget.fit(machine, tw), tx, this.top + 27, Theme.TEXT_FAINT, false);
        g.m_280509_(tx, this.top + 40, this.left + this.w - this.pad, this.top + 41, Theme.LINE);

        // Clips drawing to the content band so scrolled content cannot paint over the header or
        // footer; the call after the verdict ends the clip.
        g.m_280588_(this.left + 1, this.contentTop, this.left + this.w - 1, this.contentBottom);
        // The sections stack downwards from a start shifted up by the scroll offset; each renderer
        // returns the y just below itself.
        int y = this.contentTop - scroll;
        y = renderBars(g, tx, y, tw);
        y += 10;
        y = renderTable(g, tx, y, tw);
        y += 8;
        y = renderVerdict(g, tx, y, tw);
        g.m_280618_();
        // Adding scroll back gives the unscrolled total height. The scroll is re-clamped at once
        // because the content can shrink, for example after a switch to cards.
        this.contentHeight = y + scroll - this.contentTop;
        this.scroll = clampScroll(this.scroll);
        renderScrollbar(g);

        // The saved report's path on the action row, left of the buttons, if there is room.
        if (result.report() != null) {
            // The last button in the list is the leftmost, so the path text ends 10 px before it
            // and is drawn only with more than 90 px of room.
            int textRight = buttons.get(buttons.size() - 1).getX() - 10;
            String file = tr("refine.bench.saved", "refine_benchmark/" + result.report().getFileName());
            if (textRight - tx > 90)
                g.m_280056_(this.f_96547_, OptionWidget.fit(file, textRight - tx), tx, this.footerY + 6, Theme.TEXT_FAINT, false);
        }
        // Buttons draw after the content and outside the clip; only the first button whose tooltip
        // is active draws it.
        for (VButtonWidget b : buttons) b.render(mouseX, mouseY);
        for (VButtonWidget b : buttons) if (b.showTooltip()) { GuiRenderer.tooltip(g, this.f_96547_, b.getTooltip(), mouseX, mouseY, this.f_96543_, this.f_96544_); break; }
    }

    /**
     * Same formula as columns(), so the bar labels line up with the metric table's label column.
     */
    private int labelWidth(int tw) { return Math.max(70, Math.min(150, tw * 26 / 100)); }

    private int renderBars(GuiGraphics g, int x, int y, int tw) {
        g.m_280056_(this.f_96547_, OptionWidget.fit(tr("refine.bench.bars"), tw), x, y, Theme.TEXT_DIM, false);
        y += 14;
        barsTop = y;
        var runs = result.runs();
        // Starting at 1.0 avoids a division by zero when every average is 0. Bars are scaled to
        // the highest average, so the fastest run fills the track.
        double max = 1.0;
        for (BenchRun r : runs) max = Math.max(max, r.stats().avgFps());
        // The value text takes a sixth of the width, clamped to 70..110. The track keeps at least
        // 20 px.
        int labelW = labelWidth(tw), valueW = Math.min(110, Math.max(70, tw / 6));
        int barX = x + labelW, barW = Math.max(20, tw - labelW - valueW - 8);
        barsLeft = barX;
        for (int i = 0; i < runs.size(); i++) {
            boolean wins = BenchReport.isBest(BenchReport.Row.AVG_FPS, runs, i);
            boolean settled = runs.get(i).settled();
            var run = runs.get(i);
            int ry = y + i * BAR_ROW;
            if (i == selected) g.m_280509_(x - 4, ry - 2, x + tw + 4, ry + BAR_ROW - 2, Theme.alpha(Theme.SELECTED, 0.90f));
            boolean smart = run.config() == SMART_CONFIG;
            int nameX = x;
            if (smart) {
                GuiRenderer.sparkle(g, x, ry, Theme.ACCENT);
                nameX += 15;
            }
            String name = BenchReport.configName(run.config(), BenchmarkResultScreen::tr) + (settled ? "" : " *");
            // The sparkle occupies its own lane: shorten against the remaining width, so a
            // long name is not clipped underneath the icon.
            g.m_280056_(this.f_96547_, OptionWidget.fit(name, labelW - (nameX - x) - 6),
                    nameX, ry + 2,
                    smart ? Theme.ACCENT : Theme.TEXT, false);
            g.m_280509_(barX, ry + 1, barX + barW, ry + 11, Theme.FIELD);
            // Example: max 120, track 200, average 90 gives 150 px; a 1% low of 45 gives 75 px.
            // The inner bar is capped at the average length.
            int avg = (int) Math.round(barW * run.stats().avgFps() / max);
            int low = (int) Math.round(barW * run.stats().low1Fps() / max);
            g.m_280509_(barX, ry + 1, barX + avg, ry + 11, smart ? Theme.ACCENT_DIM : 0xFF3A4C5A);
            g.m_280509_(barX, ry + 4, barX + Math.min(avg, low), ry + 8, smart ? Theme.ACCENT : 0xFF7F95A5);
            // Average and 1% low FPS next to the bar.
            String value = tr("refine.bench.bars.value",
                    BenchReport.text(BenchReport.Row.AVG_FPS, run, BenchmarkResultScreen::tr),
                    BenchReport.text(BenchReport.Row.LOW_1, run, BenchmarkResultScreen::tr));
            // The value turns GOOD when BenchReport.isBest marks this run best on average FPS.
            g.m_280056_(this.f_96547_, OptionWidget.fit(value, valueW),
                    barX + barW + 8, ry + 2, wins ? Theme.GOOD : Theme.TEXT, false);
        }
        // Ends exactly one BAR_ROW per run below barsTop, matching the band the click handler
        // tests.
        return y + runs.size() * BAR_ROW;
    }

    private int renderTable(GuiGraphics g, int x, int y, int tw) {
        List<BenchRun> runs = result.runs();
        // The grid geometry is recomputed from the current width each frame, so a resize can flip
        // between grid and cards without a rebuild.
        Columns columns = columns(tw, runs.size());
        int labelW = columns.labelWidth(), colW = columns.columnWidth();
        int left = x + labelW;
        columnsLeft = left;
        columnWidth = colW;
        tableTop = y;
        cardTable = columns.cards();

        // Card mode returns early; renderCards overwrites the hit-test fields it needs.
        if (columns.cards()) return renderCards(g, x, y, tw, runs);

        List<BenchReport.Row> rows = BenchReport.rows(runs);
        // Narrow columns keep only performance rows. The section logic below assumes
        // BenchReport.rows lists every performance row before any quality row.
        if (!columns.quality()) rows = rows.stream().filter(BenchReport.Row::performance).toList();
        int perf = (int) rows.stream().filter(BenchReport.Row::performance).count();

        // Header, a section-title row per section shown and one row per metric; this sizes the
        // highlight on the selected column.
        int tableH = HEADER_ROW + (perf < rows.size() ? 2 : 1) * ROW + rows.size() * ROW;
        g.m_280509_(left + selected * colW, y, left + (selected + 1) * colW, y + tableH,
                Theme.alpha(Theme.SELECTED, 0.90f)); // the selected column
        for (int i = 0; i < runs.size(); i++) {
            BenchRun r = runs.get(i);
            boolean smart = r.config() == SMART_CONFIG;
            String name = BenchReport.configName(r.config(), BenchmarkResultScreen::tr)
                    + (r.settled() ? "" : " *");
            // The name is centred in its column, and the icon leaves room for itself first:
            // centring and shortening in opposite directions is how a label overlaps its
            // own ornament.
            int iconW = smart ? 15 : 0;
            String fitted = OptionWidget.fit(name, colW - 6 - iconW);
            // The centre is computed from the fitted text plus the icon lane. The sparkle is drawn
            // at that left edge and the text after it.
            int cx = left + i * colW + (colW - this.f_96547_.m_92895_(fitted) - iconW) / 2;
            if (smart) GuiRenderer.sparkle(g, cx, y + 1, Theme.ACCENT);
            g.m_280056_(this.f_96547_, fitted, cx + iconW, y + 3, smart ? Theme.ACCENT : (r.settled() ? Theme.TEXT : Theme.WARN), false);
        }
        y += HEADER_ROW;
        g.m_280509_(x, y - 3, x + tw, y - 2, Theme.LINE);

        for (int index = 0; index < rows.size(); index++) {
            // A section title is inserted before the first row and again where quality rows begin;
            // it takes its own ROW and pushes the metric rows down.
            if (index == 0 || index == perf) { // the section header is also the divider
                String section = tr(index == 0 ? "refine.bench.section.performance" : "refine.bench.section.quality");
                g.m_280056_(this.f_96547_, OptionWidget.fit(section, tw), x, y + 2, Theme.ACCENT_TEXT, false);
                y += ROW;
            }
            BenchReport.Row row = rows.get(index);
            // Every other row gets a faint wash.
            if (index % 2 == 0) g.m_280509_(x, y, x + tw, y + ROW, 0x0CFFFFFF);
            g.m_280056_(this.f_96547_, OptionWidget.fit(tr(row.labelKey()), labelW - 6), x + 4, y + 2, Theme.TEXT_DIM, false);
            for (int i = 0; i < runs.size(); i++) {
                // Each cell is shortened to its column minus 6 px and then centred. A best value
                // is GOOD; other quality values are dimmer than performance values.
                String cell = OptionWidget.fit(BenchReport.text(row, runs.get(i), BenchmarkResultScreen::tr), colW - 6);
                int cx = left + i * colW + (colW - this.f_96547_.m_92895_(cell)) / 2;
                boolean wins = BenchReport.isBest(row, runs, i);
                g.m_280056_(this.f_96547_, cell, cx, y + 2,
                        wins ? Theme.GOOD : (row.performance() ? Theme.TEXT : Theme.TEXT_DIM), false);
            }
            y += ROW;
        }
        // Includes the section title rows, so the click band covers the whole drawn table.
        this.tableBottom = y;
        return y;
    }

    private int renderCards(GuiGraphics g, int x, int y, int tw, List<BenchRun> runs) {
        for (int i = 0; i < runs.size(); i++) {
            BenchRun r = runs.get(i);
            int cardY = y + i * (CARD_HEIGHT + CARD_GAP);
            boolean smart = r.config() == SMART_CONFIG;
            // The selected card gets the SELECTED wash and an ACCENT outline; the others get the
            // plain card fill and a LINE outline.
            if (i == selected) g.m_280509_(x - 4, cardY - 2, x + tw + 4, cardY + CARD_HEIGHT - 2,
                    Theme.alpha(Theme.SELECTED, 0.90f));
            else g.m_280509_(x, cardY, x + tw, cardY + CARD_HEIGHT, Theme.CARD);
            g.m_280637_(x, cardY, tw, CARD_HEIGHT, i == selected ? Theme.ACCENT : Theme.LINE);
            int nameX = x + 8;
            if (smart) {
                GuiRenderer.sparkle(g, nameX, cardY + 4, Theme.ACCENT);
                nameX += 15;
            }
            String name = BenchReport.configName(r.config(), BenchmarkResultScreen::tr) + (r.settled() ? "" : " *");
            g.m_280056_(this.f_96547_, OptionWidget.fit(name, tw - 16 - (nameX - x - 8)), nameX, cardY + 4,
                    smart ? Theme.ACCENT : (r.settled() ? Theme.TEXT : Theme.WARN), false);
            // Each card shows the same three metrics at 10 px steps, with the same best-value
            // colouring as the grid.
            metric(g, x, cardY + 16, tw, BenchReport.Row.AVG_FPS, runs, i);
            metric(g, x, cardY + 26, tw, BenchReport.Row.LOW_1, runs, i);
            metric(g, x, cardY + 36, tw, BenchReport.Row.FRAME_MS, runs, i);
        }
        // n cards with n-1 gaps between them; example with 3 runs: 2·56 + 50 = 162 px.
        this.tableBottom = y + Math.max(0, runs.size() - 1) * (CARD_HEIGHT + CARD_GAP) + CARD_HEIGHT;
        // Hit-testing is handed a single full-width "column", so any x inside the card passes the
        // click test and the index comes from y.
        this.columnsLeft = x;
        this.columnWidth = tw;
        return this.tableBottom;
    }

    private void metric(GuiGraphics g, int x, int y, int tw, BenchReport.Row row, List<BenchRun> runs, int runIndex) {
        BenchRun run = runs.get(runIndex);
        String value = BenchReport.text(row, run, BenchmarkResultScreen::tr);
        // The value is right-aligned 8 px inside the card edge. The label is shortened to the
        // space left of it, but never given less than 20 px.
        int vx = x + tw - 8 - this.f_96547_.m_92895_(value);
        String label = OptionWidget.fit(tr(row.labelKey()), Math.max(20, vx - x - 12));
        g.m_280056_(this.f_96547_, label, x + 8, y, Theme.TEXT_DIM, false);
        int color = BenchReport.isBest(row, runs, runIndex) ? Theme.GOOD : Theme.TEXT;
        g.m_280056_(this.f_96547_, value, vx, y, color, false);
    }

    private int renderVerdict(GuiGraphics g, int x, int y, int tw) {
        // Each verdict entry is prefixed with a bullet and wrapped to the full width, 10 px per
        // wrapped line, with 2 px between entries.
        List<String> lines = new ArrayList<>(BenchReport.verdict(result, BenchmarkResultScreen::tr));
        // The first verdict line is drawn brighter than the rest.
        for (int i = 0; i < lines.size(); i++) {
            List<FormattedCharSequence> wrapped =
                    this.f_96547_.m_92923_(Component.m_237113_("•  " + lines.get(i)), tw);
            for (var line : wrapped) {
                g.m_280649_(this.f_96547_, line, x, y, i == 0 ? Theme.TEXT : Theme.TEXT_DIM, false);
                y += 10;
            }
            y += 2;
        }
        // Each unsettled run, the ones marked " *" above, adds a warning line in the WARN colour.
        for (BenchRun r : result.runs()) {
            if (r.settled()) continue;
            for (var line : this.f_96547_.m_92923_(Component.m_237113_("*  " + tr("refine.bench.unsettled",
                    BenchReport.configName(r.config(), BenchmarkResultScreen::tr))), tw)) {
                g.m_280649_(this.f_96547_, line, x, y, Theme.WARN, false);
                y += 10;
            }
        }
        y += 4;
        // A closing note follows after 4 px; its wrapped height counts towards the returned y and
        // so towards the scroll range.
        for (var line : this.f_96547_.m_92923_(Component.m_237115_("refine.bench.note"), tw)) {
            g.m_280649_(this.f_96547_, line, x, y, Theme.TEXT_FAINT, false);
            y += 10;
        }
        return y;
    }

    private void renderScrollbar(GuiGraphics g) {
        // max is the scroll range; with nothing to scroll no scrollbar is drawn.
        int view = this.contentBottom - this.contentTop, max = this.contentHeight - view;
        if (max <= 0) return;
        // The thumb size is the band's share of the content, at least 14 px. Example: band 200 and
        // content 400 give a thumb of 100 and a range of 200; scroll 100 puts the thumb
        // 100·100/200 = 50 px down. The long cast keeps the product from overflowing.
        int thumb = Math.max(14, view * view / this.contentHeight);
        int sy = this.contentTop + (int) ((long) this.scroll * (view - thumb) / max);
        int sx = this.left + this.w - 6;
        g.m_280509_(sx, this.contentTop, sx + 2, this.contentBottom, Theme.LINE);
        g.m_280509_(sx - 1, sy, sx + 3, sy + thumb, Theme.ACCENT_DIM);
    }
}
