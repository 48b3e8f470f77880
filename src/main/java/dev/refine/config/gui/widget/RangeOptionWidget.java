/*
 * Splits the control area into an optional Smart chip, sized to its label, and a slider filling
 * the rest. Presses, drags, arrow keys and enter are routed to the RangeOption. The slider works
 * on a scaled value from 0 to 1: a pointer position becomes a fraction of the knob's track and
 * goes to setValue, and the knob is drawn from getScaledValue. A press on the slider sets
 * dragging, so later drags follow the pointer until the release.
 */
package dev.refine.config.gui.widget;

import dev.refine.config.option.RangeOption;
import dev.refine.refine.ui.Theme;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A slider for a {@link RangeOption}, with a Smart switch in front of it when the option has a
 * Smart mode. Clicking or dragging the slider sets a manual value.
 */
public class RangeOptionWidget extends OptionWidget<RangeOption> {
    private static final Component SMART = Component.m_237115_("refine.options.smart");

    private boolean dragging;

    public RangeOptionWidget(RangeOption option, int x, int y, int width, int height, Component name) {
        super(option, x, y, width, height, name);
    }

    private int chipWidth() {
        // The chip is the label's width plus 6 pixels on each side; zero without Smart.
        return option.hasSmart() ? font().m_92895_(SMART.getString()) + 12 : 0;
    }

    private int sliderX() {
        // The slider starts after the chip and a 4-pixel gap.
        return controlX() + (option.hasSmart() ? chipWidth() + 4 : 0);
    }

    private int sliderWidth() {
        // The slider always ends at the control's right edge.
        return controlX() + controlWidth() - sliderX();
    }

    private boolean overChip(double mouseX, double mouseY) {
        return option.hasSmart() && mouseX >= controlX() && mouseX < controlX() + chipWidth()
                && mouseY >= y && mouseY < y + height;
    }

    private boolean overSlider(double mouseX, double mouseY) {
        return mouseX >= sliderX() && mouseX < sliderX() + sliderWidth() && mouseY >= y && mouseY < y + height;
    }

    /**
     * With the slider at x 200 and 108 wide, the pointer at 204 gives 0, at 254 gives 0.5, and at
     * 304 gives 1. A pointer beyond either end, or dragged past it, yields a value below 0 or
     * above 1.
     */
    private void setFromMouse(double mouseX) {
        // The knob travels between 4 pixels in from either end.
        option.setValue((float) ((mouseX - (sliderX() + 4)) / Math.max(1, sliderWidth() - 8)));
    }

    @Override
    public void adjust(int direction) {
        // A disabled option ignores the arrow keys.
        if (option.isEnabled()) option.adjust(direction);
    }

    /** Steps up; past the top it goes to Smart where there is one, then back to the bottom. */
    @Override
    public void activate() {
        if (!option.isEnabled()) return;
        // From Smart, enter switches Smart off and starts again at the bottom.
        if (option.isSmart()) {
            option.toggleSmart();
            option.setValue(0f);
        } else if (option.getScaledValue() >= 1f) {
            if (option.hasSmart()) option.toggleSmart();
            else option.setValue(0f);
        } else {
            // Below the top, enter is one step up.
            option.adjust(1);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0 || !m_5953_(mouseX, mouseY)) return false;
        // A disabled row still reports the press as handled but changes nothing.
        if (!option.isEnabled()) return true;
        if (overChip(mouseX, mouseY)) {
            // The chip only toggles; it starts no drag.
            option.toggleSmart();
        } else if (overSlider(mouseX, mouseY)) {
            // A press on the slider sets the value at once and starts a drag.
            dragging = true;
            setFromMouse(mouseX);
        }
        return true;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!dragging) return false;
        setFromMouse(mouseX);
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Reports whether a slider drag was in progress.
        boolean was = dragging;
        dragging = false;
        return was;
    }

    @Override
    protected void renderControl(GuiGraphics g, Font font, int cx, int cy, int cw, int ch, double mouseX, double mouseY) {
        boolean smart = option.isSmart();
        if (option.hasSmart()) {
            int w = chipWidth();
            boolean hover = overChip(mouseX, mouseY);
            g.m_280509_(cx, cy, cx + w, cy + ch, smart ? Theme.SELECTED : Theme.FIELD);
            g.m_280637_(cx, cy, w, ch, smart ? Theme.ACCENT_DIM : hover ? Theme.LINE_HOVER : Theme.LINE);
            g.m_280056_(font, SMART.getString(), cx + 6, cy + (ch - 8) / 2, smart ? Theme.ACCENT : Theme.TEXT_FAINT, false);
        }
        int sx = sliderX();
        int sw = sliderWidth();
        // The border stays highlighted during a drag, even when the pointer leaves the slider.
        boolean hover = overSlider(mouseX, mouseY) || dragging;
        g.m_280509_(sx, cy, sx + sw, cy + ch, Theme.FIELD);
        g.m_280637_(sx, cy, sw, ch, hover ? Theme.LINE_HOVER : Theme.LINE);
        // In Smart mode no fill or knob is drawn, only the value text.
        if (!smart) {
            // The knob sits at 4 + (sw - 8) * scaled value; sw 108 at 0.5 puts it 54 pixels in.
            int knob = sx + 4 + Math.round((sw - 8) * option.getScaledValue());
            g.m_280509_(sx + 1, cy + 1, knob, cy + ch - 1, Theme.alpha(Theme.ACCENT_DIM, 0.6f));
            g.m_280509_(knob - 1, cy + 1, knob + 1, cy + ch - 1, Theme.ACCENT);
        }
        String value = fit(getDisplayedValue().getString(), sw - 8);
        g.m_280056_(font, value, sx + (sw - font.m_92895_(value)) / 2, cy + (ch - 8) / 2,
                smart ? Theme.ACCENT : option.isChanged() ? Theme.WARN : Theme.TEXT, false);
    }
}
