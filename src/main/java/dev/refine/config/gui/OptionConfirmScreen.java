/*
 * Draws a dialog with a title, a divider, a wrapped message and two buttons: a primary confirm
 * button that runs onConfirm, and one that returns to the parent through m_7379_. m_7856_ rebuilds
 * the layout under the menu scale, and m_7861_ restores the game's scale. Confirm starts focused.
 * Tab cycles focus among the active buttons, and the m_7522_ override keeps each button's focused
 * flag in step with the screen's focused listener.
 */
package dev.refine.config.gui;

import dev.refine.config.gui.widget.OptionWidget;
import dev.refine.config.gui.widget.VAbstractWidget;
import dev.refine.config.gui.widget.VButtonWidget;
import dev.refine.refine.ui.Theme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/** A dialog panel with a message body and confirm or cancel buttons. */
public final class OptionConfirmScreen extends Screen {
    private final Screen parent;
    private final Component message;
    private final Runnable onConfirm;
    private final List<VButtonWidget> buttons = new ArrayList<>();
    private List<FormattedCharSequence> lines = List.of();
    private int left;
    private int top;
    private int w;
    private int h;
    private int textTop;
    private int buttonY;
    private boolean keyboard;

    public OptionConfirmScreen(Screen parent, Component title, Component message, Runnable onConfirm) {
        super(title);
        this.parent = parent;
        this.message = message;
        this.onConfirm = onConfirm;
    }

    @Override
    protected void m_7856_() {
        MenuScale.apply(f_96541_);
        this.f_96543_ = f_96541_.m_91268_().m_85445_();
        this.f_96544_ = f_96541_.m_91268_().m_85446_();
        m_169413_();
        buttons.clear();
        // The width stays between 200 and 380. A 300-wide window gives 276.
        w = Math.min(380, Math.max(200, f_96543_ - 24));
        lines = f_96547_.m_92923_(message, w - 28);
        // The height is a 34 header, 10 per message line, a 12 gap, a 20 button row and 12
        // padding. Three lines give 108.
        h = 34 + lines.size() * 10 + 12 + 20 + 12;
        left = (f_96543_ - w) / 2;
        top = Math.max(6, (f_96544_ - h) / 2);
        // The message starts 38 below the panel top, under the divider drawn at 28.
        textTop = top + 38;
        buttonY = top + h - 12 - 20;
        Component confirmText = CommonComponents.f_263736_;
        int cw = Math.max(72, f_96547_.m_92852_(confirmText) + 24);
        int bw = Math.max(64, f_96547_.m_92852_(CommonComponents.f_130660_) + 24);
        // Buttons are right-aligned 14 inside the panel edge. Confirm is rightmost and the other
        // sits 6 to its left.
        int x = left + w - 14;
        VButtonWidget confirm = new VButtonWidget(x - cw, buttonY, cw, 20, confirmText, b -> onConfirm.run());
        confirm.setPrimary(true);
        // Confirm is added first so that index 0, which gets the initial focus, is the confirm
        // button.
        buttons.add(confirm);
        buttons.add(new VButtonWidget(x - cw - 6 - bw, buttonY, bw, 20, CommonComponents.f_130660_, b -> m_7379_()));
        for (VButtonWidget button : buttons) {
            m_7787_(button);
        }
        m_7522_(buttons.get(0));
        buttons.get(0).m_93692_(true);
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
    public void m_94757_(double mx, double my) {
        keyboard = false;
        super.m_94757_(mx, my);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        keyboard = false;
        // A copy is iterated so the loop is not disturbed if a button action changes buttons, as
        // m_7856_ does. Clicks that no button takes return false without reaching the superclass.
        for (VButtonWidget b : List.copyOf(buttons)) {
            if (b.m_6375_(mx, my, button)) {
                m_7522_(b);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        keyboard = true;
        if (key == GLFW.GLFW_KEY_TAB) {
            List<VButtonWidget> active = buttons.stream().filter(b -> b.active).toList();
            // indexOf gives -1 when the focused listener is not an active button, so plain Tab
            // then lands on the first active button.
            int i = active.indexOf(m_7222_());
            VButtonWidget next = active.get(Math.floorMod(i + (m_96638_() ? -1 : 1), active.size()));
            m_7522_(next);
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public void m_7522_(GuiEventListener listener) {
        // The old button's focused flag is cleared first, so only one button shows focus after the
        // switch.
        if (m_7222_() instanceof VButtonWidget previous && previous != listener) {
            previous.m_93692_(false);
        }
        super.m_7522_(listener);
        if (listener instanceof VButtonWidget button) {
            button.m_93692_(true);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float delta) {
        GuiRenderer.guiGraphics = g;
        GuiRenderer.setPoseStack(g.m_280168_());
        VAbstractWidget.focusVisible = keyboard;
        GuiRenderer.backdrop(g, f_96541_, this, f_96543_, f_96544_);
        GuiRenderer.panel(g, left, top, w, h);
        int tx = left + 14;
        int tw = w - 28;
        g.m_280056_(f_96547_, OptionWidget.fit(f_96539_.getString(), tw), tx, top + 14, Theme.TEXT, false);
        // A one-pixel divider is drawn under the title, spanning the text column.
        g.m_280509_(tx, top + 28, left + w - 14, top + 29, Theme.LINE);
        int yy = textTop;
        for (FormattedCharSequence line : lines) {
            g.m_280649_(f_96547_, line, tx, yy, Theme.TEXT_DIM, false);
            yy += 10;
        }
        for (VButtonWidget b : buttons) {
            b.render(mx, my);
        }
    }
}
