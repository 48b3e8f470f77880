/*
 * Builds a centred panel with one button per page name and a final button that returns to the
 * parent screen. When SettingsLayout.supported rejects the window size, only that closing button
 * is built and a wrapped small-window message is drawn instead. Up, Down and Tab move a single
 * focus index through items, wrapping at both ends. Mouse input hides the keyboard focus
 * highlight, and m_7861_ puts the game's scale back.
 */
package dev.refine.config.gui;

import dev.refine.config.gui.widget.OptionWidget;
import dev.refine.config.gui.widget.VAbstractWidget;
import dev.refine.config.gui.widget.VButtonWidget;
import dev.refine.refine.ui.Theme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/** Lists the option pages as buttons; choosing one returns to the parent screen on that page. */
public final class OptionCategoryScreen extends Screen {
    private final VOptionScreen parent;
    private final List<String> names;
    private final int selected;
    private final List<VButtonWidget> items = new ArrayList<>();
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private int focus;
    private boolean keyboard;

    public OptionCategoryScreen(VOptionScreen parent, List<String> names, int selected) {
        super(Component.m_237115_("refine.options.categories"));
        this.parent = parent;
        this.names = names;
        this.selected = selected;
    }

    @Override
    protected void m_7856_() {
        // The menu scale is set before width and height are read back from the window, so the
        // layout below uses the values after the change.
        MenuScale.apply(f_96541_);
        this.f_96543_ = f_96541_.m_91268_().m_85445_();
        this.f_96544_ = f_96541_.m_91268_().m_85446_();
        // Clearing keeps a repeated m_7856_ from stacking old buttons.
        items.clear();
        int bar = 20;
        if (SettingsLayout.supported(f_96543_, f_96544_)) {
            panelWidth = Math.min(260, f_96543_ - 32);
            // Padding 12, title bar 20 and gap 6, then 24 per row minus the trailing 4, then 12,
            // the closing bar 20 and 12 padding. For 5 pages this is 12+20+6+120-4+12+20+12 = 198.
            panelHeight = 12 + bar + 6 + names.size() * 24 - 4 + 12 + bar + 12;
            left = (f_96543_ - panelWidth) / 2;
            // The top is kept at least 8, so a panel taller than the window starts near the top
            // instead of above it.
            top = Math.max(8, (f_96544_ - panelHeight) / 2);
            for (int i = 0; i < names.size(); i++) {
                // A per-iteration copy is needed because the lambda can only capture an
                // effectively final value.
                int index = i;
                VButtonWidget item = new VButtonWidget(left + 8, top + 12 + bar + 6 + i * 24, panelWidth - 16, bar, Component.m_237113_(names.get(i)), b -> {
                    parent.selectPage(index);
                    f_96541_.m_91152_(parent);
                }).setNavigation(true);
                item.setSelected(i == selected);
                items.add(item);
            }
        }
        int bw = Math.max(72, f_96547_.m_92852_(CommonComponents.f_130660_) + 24);
        // With no page buttons, the closing button is centred 28 above the bottom edge. Otherwise
        // it is right-aligned in the panel's last row, 14 in from the right.
        int bx = items.isEmpty() ? (f_96543_ - bw) / 2 : left + panelWidth - 14 - bw;
        int by = items.isEmpty() ? Math.max(0, f_96544_ - 28) : top + panelHeight - 12 - bar;
        // The closing button is always added last, so in small-window mode it is the only entry.
        items.add(new VButtonWidget(bx, by, bw, bar, CommonComponents.f_130660_, b -> m_7379_()));
        for (VButtonWidget item : items) {
            m_7787_(item);
        }
        // With page buttons, focus starts on the selected page. Otherwise index 0 is the closing
        // button.
        focus(items.size() > 1 ? selected : 0);
    }

    private void focus(int index) {
        // floorMod wraps both ways: -1 with 4 items gives 3, and 4 gives 0. items always holds at
        // least the closing button, so the size is never zero.
        focus = Math.floorMod(index, items.size());
        for (int i = 0; i < items.size(); i++) {
            items.get(i).m_93692_(i == focus);
        }
        m_7522_(items.get(focus));
    }

    @Override
    public void m_94757_(double mx, double my) {
        // Mouse movement turns the keyboard focus highlight off until the next key press.
        keyboard = false;
        super.m_94757_(mx, my);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        keyboard = false;
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        keyboard = true;
        if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_TAB) {
            // Up, or Tab while m_96638_ is true, moves back one; Down and plain Tab move forward.
            focus(focus + (key == GLFW.GLFW_KEY_UP || (key == GLFW.GLFW_KEY_TAB && m_96638_()) ? -1 : 1));
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public void m_7861_() {
        MenuScale.restore(f_96541_);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float delta) {
        GuiRenderer.guiGraphics = g;
        GuiRenderer.setPoseStack(g.m_280168_());
        // Shared static render state is set on every frame before any widget draws.
        VAbstractWidget.focusVisible = keyboard;
        GuiRenderer.backdrop(g, f_96541_, this, f_96543_, f_96544_);
        // One or no item means the window was too small for page buttons.
        if (items.size() <= 1) {
            int yy = 12;
            for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237115_("refine.options.smallWindow"), Math.max(20, f_96543_ - 24))) {
                // Lines stop before reaching 36 from the bottom, which leaves room for the closing
                // button drawn 28 above the edge.
                if (yy + 10 >= f_96544_ - 36) break;
                g.m_280649_(f_96547_, line, 12, yy, Theme.TEXT_DIM, false);
                yy += 11;
            }
        } else {
            GuiRenderer.panel(g, left, top, panelWidth, panelHeight);
            g.m_280056_(f_96547_, "ReFine", left + 14, top + 18, Theme.ACCENT, false);
            int brand = f_96547_.m_92895_("ReFine") + 8;
            // The title is fitted to the panel width minus 28 padding and the brand text's width
            // plus an 8 gap.
            g.m_280056_(f_96547_, OptionWidget.fit(f_96539_.getString(), panelWidth - 28 - brand), left + 14 + brand, top + 18, Theme.TEXT, false);
        }
        for (VButtonWidget item : items) {
            item.render(mx, my);
        }
    }
}
