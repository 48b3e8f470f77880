package dev.refine.config.gui.widget;

import dev.refine.config.gui.GuiRenderer;
import dev.refine.config.option.Option;
import dev.refine.refine.ui.Theme;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * One row of the option list: the option's name on the left and its control on the right. A
 * disabled option shows why in place of the control.
 */
public abstract class OptionWidget<O extends Option<?>> extends VAbstractWidget {
    private static final String ELLIPSIS = "\u2026";

    protected final O option;
    protected final Component name;

    protected OptionWidget(O option, int x, int y, int width, int height, Component name) {
        setPosition(x, y, width, height);
        this.option = option;
        this.name = name;
    }

    public O getOption() {
        return option;
    }

    public Component getName() {
        return name;
    }

    public Component getDisplayedValue() {
        return option.getDisplayedValue();
    }

    /** The option's description, led by the reason it is disabled when it is. */
    public Component getTooltip() {
        Component tooltip = option.getTooltip();
        Component note = option.getNote();
        if (note == null) return tooltip;
        if (tooltip == null) return note;
        // The note comes first, then a blank line, then the description.
        return Component.m_237119_().m_7220_(note).m_7220_(Component.m_237113_("\n\n")).m_7220_(tooltip);
    }

    /** One step down (negative) or up (positive), from the arrow keys. */
    public abstract void adjust(int direction);

    /** Enter or space on the row. */
    public abstract void activate();

    /** Width of the control on the right of the row. */
    protected int controlWidth() {
        // The control takes 45% of the row, clamped to 90-220. A 300 row gives 135, and a 600 row
        // gives 220 instead of 270.
        return Math.max(90, Math.min(220, width * 45 / 100));
    }

    protected int controlX() {
        // 6 pixels of right margin.
        return x + width - controlWidth() - 6;
    }

    /** Draws the control into the given box. */
    protected abstract void renderControl(GuiGraphics g, Font font, int x, int y, int width, int height, double mouseX, double mouseY);

    @Override
    public void render(double mouseX, double mouseY) {
        updateState(mouseX, mouseY);
        GuiGraphics g = GuiRenderer.guiGraphics;
        Font font = font();
        boolean enabled = option.isEnabled();
        float hover = getHoverMultiplier(120f);
        g.m_280509_(x, y, x + width, y + height,
                enabled ? Theme.mix(Theme.CARD, Theme.CARD_HOVER, hover) : Theme.CARD_DISABLED);
        if (selected && focusVisible) {
            g.m_280637_(x, y, width, height, Theme.ACCENT);
        }
        // Pending edits are marked on the left edge until they are applied.
        if (option.isChanged()) {
            g.m_280509_(x, y, x + 2, y + height, Theme.WARN);
        }
        int cx = controlX();
        // Centres 8-pixel-high text in the row.
        int textY = y + (height - 8) / 2;
        // The name gets the space from its 10-pixel inset to 8 pixels short of the control.
        g.m_280056_(font, fit(name.getString(), cx - x - 18), x + 10, textY,
                enabled ? Theme.TEXT : Theme.TEXT_FAINT, false);
        if (enabled) {
            renderControl(g, font, cx, y + 3, controlWidth(), height - 6, mouseX, mouseY);
        } else {
            // A disabled option must have a note, because getNote() is dereferenced here without a
            // check.
            String note = fit(option.getNote().getString(), x + width - 6 - cx);
            g.m_280056_(font, note, x + width - 6 - font.m_92895_(note), textY, Theme.WARN, false);
        }
    }

    /** {@code text} cut to {@code width} pixels, ending in an ellipsis when cut. */
    public static String fit(String text, int width) {
        Font font = font();
        if (font.m_92895_(text) <= width) return text;
        int room = width - font.m_92895_(ELLIPSIS);
        int end = text.length();
        // Drops one character at a time until the rest fits beside the ellipsis, measuring each
        // prefix.
        while (end > 0 && font.m_92895_(text.substring(0, end)) > room) {
            end--;
        }
        // When not even one character fits, this returns an empty string rather than a lone
        // ellipsis.
        return end == 0 ? "" : text.substring(0, end).stripTrailing() + ELLIPSIS;
    }
}
