/*
 * Lets the player choose a quick (2) or full (4) benchmark and start it. Control then passes to
 * BenchmarkRunScreen, and on a result to BenchmarkResultScreen. A cancel opens a new instance of
 * this screen carrying a message. Layout is computed once in m_7856_ into the left, top, w, h,
 * textTop and modeY fields, which the draw method reuses. Every button goes through button(),
 * which both stores it for drawing and Tab order and registers it as a child. The static turns
 * keeps the chosen mode across instances.
 */
package dev.refine.config.gui;

import com.mojang.blaze3d.platform.Window;

import dev.refine.config.gui.widget.OptionWidget;
import dev.refine.config.gui.widget.VAbstractWidget;
import dev.refine.config.gui.widget.VButtonWidget;
import dev.refine.refine.bench.BenchPlan;
import dev.refine.refine.bench.PresetBenchmark;
import dev.refine.refine.ui.Theme;
import dev.refine.vulkan.device.Device;
import dev.refine.vulkan.device.DeviceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/**
 * Setup for the preset benchmark. Returns to {@code back} when it closes.
 */
public final class BenchmarkScreen extends Screen {
    /** Selected mode persists for the session. 2 = quick, 4 = full. */
    private static int turns = 2;

    /**
     * Supplies the screen to return to. It is passed on to result screens and to the instance
     * rebuilt after a cancel.
     */
    private final Supplier<Screen> back;
    /**
     * Buttons in creation order, used for drawing, click dispatch, Tab order and the choice of
     * initial focus.
     */
    private final List<VButtonWidget> buttons = new ArrayList<>();

    private VButtonWidget quick, full, start;
    private List<FormattedCharSequence> intro = List.of(), lines = List.of();
    private int left, top, w, h, textTop, modeY;
    /**
     * Set by key presses and cleared by mouse movement or clicks. It decides whether focus
     * outlines are visible.
     */
    private boolean keyboard;
    /**
     * Warning that replaces the machine line in the status row. It is set only through message().
     */
    private Component message;

    public BenchmarkScreen(Supplier<Screen> back) {
        super(Component.m_237115_("refine.bench.title"));
        this.back = back;
    }

    /**
     * Returns this so the call can be chained onto the constructor, as the cancel path does.
     */
    public BenchmarkScreen message(Component m) {
        message = m;
        return this;
    }

    private boolean inWorld() {
        // A world counts as present only when both f_91073_ and f_91074_ are non-null.
        return f_96541_.f_91073_ != null && f_96541_.f_91074_ != null;
    }

    @Override
    protected void m_7856_() {
        MenuScale.apply(f_96541_);
        f_96543_ = f_96541_.m_91268_().m_85445_();
        f_96544_ = f_96541_.m_91268_().m_85446_();
        // The buttons list is cleared along with m_169413_, so running this layout again starts
        // from no buttons.
        m_169413_();
        buttons.clear();
        w = Math.min(520, f_96543_ - 24);
        int tw = w - 28;
        intro = f_96547_.m_92923_(Component.m_237115_("refine.bench.intro"), tw);
        List<FormattedCharSequence> note = new ArrayList<>();
        for (String key : new String[]{"refine.bench.intro.safe", "refine.bench.intro.restore",
                "refine.bench.intro.cancel"})
            note.addAll(f_96547_.m_92923_(Component.m_237113_("•  ").m_7220_(Component.m_237115_(key)), tw));
        lines = note;
        // Each wrapped text line takes 10 pixels.
        int textH = (intro.size() + lines.size()) * 10;
        // Height adds the header, the text, the gaps, the mode row, the footnote and the bottom
        // row, capped at the screen height minus 16. For example, 6 text lines give
        // 34+60+26+20+30+20+12=202.
        h = Math.min(f_96544_ - 16, 34 + textH + 26 + 20 + 30 + 20 + 12);
        left = (f_96543_ - w) / 2;
        top = (f_96544_ - h) / 2;
        textTop = top + 34;
        // modeY follows the text but is clamped to 78 pixels (14+20+44) above the panel bottom, so
        // the mode row, footnote and bottom buttons still fit when the height is capped.
        modeY = Math.min(textTop + textH + 26, top + h - 14 - 20 - 44);
        // The two mode buttons share the inner width with a 6-pixel gap. For example, w=520 gives
        // half=(520-34)/2=243.
        int half = (w - 28 - 6) / 2;
        quick = button(left + 14, modeY, half, 20, mode("quick", 2), b -> setTurns(2));
        full = button(left + 14 + half + 6, modeY, half, 20, mode("full", 4), b -> setTurns(4));
        quick.setTooltip(Component.m_237115_("refine.bench.mode.quick.tooltip"));
        full.setTooltip(Component.m_237115_("refine.bench.mode.full.tooltip"));
        int by = top + h - 12 - 20;
        Component startLabel = Component.m_237115_("refine.bench.start");
        // Start is at least 80 wide, otherwise the label width plus 24.
        int bw = Math.max(80, f_96547_.m_92852_(startLabel) + 24);
        start = button(left + w - 14 - bw, by, bw, 20, startLabel, b -> run());
        start.setPrimary(true);
        // Without a world, Start is disabled and its tooltip switches to the needWorld text.
        start.active = inWorld();
        start.setTooltip(Component.m_237115_(inWorld()
                ? "refine.bench.start.tooltip" : "refine.bench.needWorld"));
        int backW = Math.max(72, f_96547_.m_92852_(CommonComponents.f_130660_) + 24);
        VButtonWidget backButton = button(start.getX() - 6 - backW, by, backW, 20, CommonComponents.f_130660_,
                b -> m_7379_());
        // The last-result button is added only when a previous result exists. It must also fit,
        // with 8 pixels of padding around its label, between the left margin and the back button.
        if (PresetBenchmark.last() != null) {
            Component lastLabel = Component.m_237115_("refine.bench.last");
            int room = backButton.getX() - 6 - (left + 14);
            int lw = Math.min(Math.max(80, f_96547_.m_92852_(lastLabel) + 24), room);
            if (lw >= f_96547_.m_92852_(lastLabel) + 8)
                button(left + 14, by, lw, 20, lastLabel,
                        b -> f_96541_.m_91152_(new BenchmarkResultScreen(PresetBenchmark.last(), back)));
        }
        // Reapplying the stored mode marks the matching mode button as selected.
        setTurns(turns);
        // Start gets the first focus when it is enabled. Otherwise the last button added gets it:
        // the last-result button if present, else back.
        VButtonWidget first = start.active ? start : buttons.get(buttons.size() - 1);
        m_7522_(first);
        first.m_93692_(true);
    }

    private Component mode(String key, int t) {
        // Seconds are rounded to whole minutes, so 90 seconds shows as 2.
        long lo = Math.round(BenchPlan.minSeconds(t) / 60.0);
        long hi = Math.round(BenchPlan.maxSeconds(t) / 60.0);
        return Component.m_237110_("refine.bench.mode." + key + ".label", lo, hi);
    }

    private void setTurns(int t) {
        turns = t;
        quick.setSelected(t == 2);
        full.setSelected(t == 4);
    }

    private VButtonWidget button(int x, int y, int bw, int bh, Component label, Consumer<VButtonWidget> click) {
        VButtonWidget b = new VButtonWidget(x, y, bw, bh, label, click);
        buttons.add(b);
        m_7787_(b);
        return b;
    }

    private void run() {
        // The world is checked again because Start's active flag was set only at layout time.
        if (!inWorld())
            return;
        BenchmarkRunScreen bench = new BenchmarkRunScreen();
        // The second argument tests screens by whether they are a BenchmarkRunScreen. A result
        // replaces the current screen with the result view. A cancel reopens setup with the
        // cancelled message only if f_91073_ is still set and the run screen is still current.
        boolean started = PresetBenchmark.start(turns, p -> p instanceof BenchmarkRunScreen,
                result -> f_96541_.m_91152_(new BenchmarkResultScreen(result, back)), () -> {
                    if (f_96541_.f_91073_ != null && f_96541_.f_91080_ instanceof BenchmarkRunScreen)
                        f_96541_.m_91152_(new BenchmarkScreen(back)
                                .message(Component.m_237115_("refine.bench.cancelled")));
                });
        // If start refuses, this screen stays open.
        if (started)
            f_96541_.m_91152_(bench);
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(back.get());
    }

    @Override
    public void m_7861_() {
        MenuScale.restore(f_96541_);
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        keyboard = false;
        super.m_94757_(mouseX, mouseY);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        keyboard = false;
        // A copy is iterated so that changes to buttons during a click handler do not disturb the
        // loop. The first button that accepts the click takes focus. A miss returns false without
        // calling the base handler.
        for (VButtonWidget b : List.copyOf(buttons))
            if (b.m_6375_(mouseX, mouseY, button)) {
                m_7522_(b);
                return true;
            }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        keyboard = true;
        if (keyCode == GLFW.GLFW_KEY_TAB) {
            // Tab cycles through active buttons only, and m_96638_ reverses the direction. When
            // focus is on none of them, indexOf gives -1, so forward goes to index 0 and backward
            // goes to floorMod(-2, n). With 4 buttons that is index 2.
            List<VButtonWidget> focusables = buttons.stream().filter(b -> b.active).toList();
            if (!focusables.isEmpty()) {
                int index = focusables.indexOf(m_7222_());
                VButtonWidget target = focusables.get(Math.floorMod(index + (m_96638_() ? -1 : 1),
                        focusables.size()));
                if (m_7222_() instanceof VButtonWidget owner)
                    owner.m_93692_(false);
                m_7522_(target);
                target.m_93692_(true);
            }
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7522_(GuiEventListener child) {
        // The old button's focus flag is cleared before switching, so only one button shows focus.
        if (m_7222_() instanceof VButtonWidget owner && owner != child)
            owner.m_93692_(false);
        super.m_7522_(child);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Shared renderer state is set before any GuiRenderer drawing uses it.
        GuiRenderer.guiGraphics = g;
        GuiRenderer.setPoseStack(g.m_280168_());
        VAbstractWidget.focusVisible = keyboard;
        GuiRenderer.backdrop(g, f_96541_, this, f_96543_, f_96544_);
        GuiRenderer.panel(g, left, top, w, h);
        int tx = left + 14, tw = w - 28;
        GuiRenderer.chart(g, tx, top + 14, Theme.ACCENT);
        g.m_280056_(f_96547_, OptionWidget.fit(f_96539_.getString(), tw - 16), tx + 16, top + 15, Theme.TEXT,
                false);
        g.m_280509_(tx, top + 28, left + w - 14, top + 29, Theme.LINE);
        // Counts the rows that fit above the status line. Bullet lines take priority and the intro
        // is trimmed first. For example, a 70-pixel gap gives 7 rows, so 3 bullets leave 4 intro
        // lines.
        int room = Math.max(0, (modeY - 18 - textTop) / 10);
        int introShown = Math.min(intro.size(), Math.max(0, room - lines.size()));
        int y = textTop;
        for (int i = 0; i < introShown; i++) {
            // The last intro line shown gets an ellipsis when lines were cut. It sits after the
            // text but no further than tw-6.
            boolean elided = i == introShown - 1 && introShown < intro.size();
            g.m_280649_(f_96547_, intro.get(i), tx, y, Theme.TEXT_DIM, false);
            if (elided)
                g.m_280056_(f_96547_, "…",
                        tx + Math.min(tw - 6, f_96547_.m_92724_(intro.get(i)) + 2), y, Theme.TEXT_DIM, false);
            y += 10;
        }
        // Bullets stop before a row that would cross into the status area.
        for (int i = 0; i < lines.size() && y + 10 <= modeY - 18; i++, y += 10)
            g.m_280649_(f_96547_, lines.get(i), tx, y, Theme.TEXT, false);
        // The status row shows the message first, then the machine line in a world, and otherwise
        // the needWorld text in BAD.
        Component status = message != null ? message
                : inWorld() ? machine() : Component.m_237115_("refine.bench.needWorld");
        int statusColor = message != null ? Theme.WARN : inWorld() ? Theme.TEXT_FAINT : Theme.BAD;
        g.m_280056_(f_96547_, OptionWidget.fit(status.getString(), tw), tx, modeY - 14, statusColor, false);
        g.m_280056_(f_96547_, OptionWidget.fit(Component.m_237115_("refine.bench.note.short").getString(), tw),
                tx, modeY + 20 + 8, Theme.TEXT_FAINT, false);
        for (var b : buttons)
            b.render(mouseX, mouseY);
        // Only the first button that wants a tooltip draws one.
        for (var b : buttons)
            if (b.showTooltip()) {
                GuiRenderer.tooltip(g, f_96547_, b.getTooltip(), mouseX, mouseY, f_96543_, f_96544_);
                break;
            }
    }

    /** The concrete machine compressed into one line above the footnotes. */
    private Component machine() {
        // A missing device shows as "?". The size and the m_85377_ value both come from the
        // current window.
        Device device = DeviceManager.device;
        Window window = f_96541_.m_91268_();
        return Component.m_237110_("refine.bench.machine.short",
                device != null ? device.deviceName : "?",
                window.m_85441_() + "×" + window.m_85442_(), window.m_85377_());
    }
}
