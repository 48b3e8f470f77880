/*
 * Turns pointer clicks and key presses into one press callback, and draws a button whose look
 * depends on its state. The setters return the widget, so flags, tooltip and icon can be chained
 * after construction; render reads them every frame. Colours come from Theme, chosen by the first
 * state that holds. The label and an optional icon are then laid out from the left edge or
 * centred. Tooltip display waits on the hover time that updateState keeps.
 */
package dev.refine.config.gui.widget;

import dev.refine.config.gui.GuiRenderer;
import dev.refine.refine.ui.Theme;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * A button in the settings style. Plain buttons centre their label; navigation buttons (the page
 * list) align it left and mark the selected one; field buttons look like input fields; the
 * primary button is filled with the accent.
 */
public class VButtonWidget extends VAbstractWidget {
    /** Draws an icon at a position in a colour, e.g. GuiRenderer::chart. */
    @FunctionalInterface
    public interface Icon {
        /**
         * The colour passed in is the accent while the button is active, and the faint text colour
         * otherwise.
         */
        void draw(GuiGraphics g, int x, int y, int color);
    }

    private static final int TOOLTIP_DELAY_MS = 500;

    /**
     * Receives the button itself, so one handler can serve several buttons or change this button's
     * message.
     */
    private final Consumer<VButtonWidget> onPress;
    private Component message;
    private Component tooltip;
    private Icon icon;
    private int iconSize;
    private boolean field;
    private boolean navigation;
    private boolean primary;

    public VButtonWidget(int x, int y, int width, int height, Component message, Consumer<VButtonWidget> onPress) {
        setPosition(x, y, width, height);
        this.message = message;
        this.onPress = onPress;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public VButtonWidget setTooltip(Component tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    public Component getTooltip() {
        return tooltip;
    }

    /** Shows the tooltip once the pointer has rested on the button for a moment. */
    public boolean showTooltip() {
        // Needs a tooltip, a hover and a hoverTime of at least TOOLTIP_DELAY_MS; with no tooltip
        // set it stays false however long the pointer rests.
        return tooltip != null && hovered && hoverTime >= TOOLTIP_DELAY_MS;
    }

    /** Draws {@code icon}, {@code size} pixels wide, left of the label or centred without one. */
    public VButtonWidget setIcon(Icon icon, int size) {
        this.icon = icon;
        this.iconSize = size;
        return this;
    }

    public VButtonWidget setField(boolean field) {
        this.field = field;
        return this;
    }

    public VButtonWidget setNavigation(boolean navigation) {
        this.navigation = navigation;
        return this;
    }

    public VButtonWidget setPrimary(boolean primary) {
        this.primary = primary;
        return this;
    }

    private void press() {
        onPress.accept(this);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0, the primary mouse button, presses, and only while the button is active
        // and m_5953_ accepts the point; otherwise false lets the click reach other elements.
        if (!active || button != 0 || !m_5953_(mouseX, mouseY)) return false;
        press();
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Keyboard presses need focus as well as active, so only the focused button reacts to
        // Enter, keypad Enter or Space.
        if (active && focused && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER
                || keyCode == GLFW.GLFW_KEY_SPACE)) {
            press();
            return true;
        }
        return false;
    }

    @Override
    public void render(double mouseX, double mouseY) {
        // Hover state is updated first, since the hover multiplier and showTooltip both read it.
        updateState(mouseX, mouseY);
        GuiGraphics g = GuiRenderer.guiGraphics;
        Font font = font();
        // Inactive buttons get no hover blend at all.
        float hover = active ? getHoverMultiplier(120f) : 0f;

        int background;
        int border;
        int text;
        // The first matching state wins, in the order inactive, primary, selected, navigation,
        // field, plain; so a selected navigation button takes the selected colours.
        if (!active) {
            background = Theme.CARD_DISABLED;
            border = Theme.LINE;
            text = Theme.TEXT_FAINT;
        } else if (primary) {
            background = Theme.mix(Theme.PRIMARY, Theme.PRIMARY_HOVER, hover);
            border = Theme.ACCENT_DIM;
            text = Theme.TEXT;
        } else if (selected) {
            background = Theme.SELECTED;
            border = Theme.ACCENT_DIM;
            text = Theme.ACCENT;
        } else if (navigation) {
            background = Theme.alpha(Theme.CARD_HOVER, hover);
            border = Theme.alpha(Theme.LINE, hover);
            text = Theme.mix(Theme.TEXT_DIM, Theme.TEXT, hover);
        } else if (field) {
            background = Theme.FIELD;
            border = Theme.mix(Theme.LINE, Theme.LINE_HOVER, hover);
            text = Theme.TEXT_DIM;
        } else {
            background = Theme.mix(Theme.CARD, Theme.CARD_HOVER, hover);
            border = Theme.mix(Theme.LINE, Theme.LINE_HOVER, hover);
            text = Theme.TEXT;
        }
        g.m_280509_(x, y, x + width, y + height, background);
        // The outline takes the accent only while the button is focused and focus outlines are
        // shown; otherwise it uses the state's border.
        g.m_280637_(x, y, width, height, focused && focusVisible ? Theme.ACCENT : border);
        // A selected page entry gets a 2-pixel accent bar on its left edge, inset 3 pixels at the
        // top and bottom.
        if (navigation && selected) {
            g.m_280509_(x, y + 3, x + 2, y + height - 3, Theme.ACCENT);
        }

        String label = message.getString();
        // Centres an 8-pixel line: a height of 20 puts the text at y + 6.
        int textY = y + (height - 8) / 2;
        // An icon-only button centres its icon on both axes and returns before any text. For
        // example, a width of 20 and an iconSize of 12 draw the icon at x + 4.
        if (label.isEmpty()) {
            if (icon != null) {
                icon.draw(g, x + (width - iconSize) / 2, y + (height - iconSize) / 2, active ? Theme.ACCENT : Theme.TEXT_FAINT);
            }
            return;
        }
        // Navigation labels start 10 pixels in and others 6; an icon moves the text start on by
        // iconSize plus 6.
        int left = x + (navigation ? 10 : 6);
        if (icon != null) {
            icon.draw(g, left, y + (height - iconSize) / 2, active ? Theme.ACCENT : Theme.TEXT_FAINT);
            left += iconSize + 6;
        }
        // The label is fitted to the room left before a 6-pixel right margin. For x 0, width 100,
        // navigation and a 12-pixel icon, left is 28 and the room is 66.
        String shown = OptionWidget.fit(label, x + width - 6 - left);
        // Navigation and icon buttons keep the text left-aligned. Plain buttons centre the fitted
        // string by its measured width across the whole button.
        int textX = navigation || icon != null ? left : x + (width - font.m_92895_(shown)) / 2;
        g.m_280056_(font, shown, textX, textY, text, false);
    }
}
