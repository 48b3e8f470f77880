/*
 * Splits the control area into equal segments, one per entry of Presets.KEYS, and turns pointer
 * positions, arrow keys and enter into preset indices that it passes to option.choose.
 * option.current() gives the highlighted index and is negative when the settings match no preset,
 * which adjust and activate treat as a start before the first segment.
 */
package dev.refine.config.gui.widget;

import dev.refine.config.gui.GuiRenderer;
import dev.refine.config.option.PresetOption;
import dev.refine.config.option.Presets;
import dev.refine.refine.ui.Theme;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The preset picker: one segment per preset, the one every option matches highlighted (none
 * while the settings are custom). Choosing a segment applies that preset to the pending values.
 */
public class PresetOptionWidget extends OptionWidget<PresetOption> {
    private static final int GAP = 3;

    public PresetOptionWidget(PresetOption option, int x, int y, int width, int height, Component name) {
        super(option, x, y, width, height, name);
    }

    @Override
    protected int controlWidth() {
        // The picker gets a wider control than other rows: 60 % of the row, clamped to 140 through
        // 320 pixels.
        return Math.max(140, Math.min(320, width * 60 / 100));
    }

    private int segmentWidth() {
        // Gaps only fall between segments; a 200-pixel control with four keys would give (200 - 9)
        // / 4 = 47.
        return (controlWidth() - GAP * (Presets.KEYS.length - 1)) / Presets.KEYS.length;
    }

    /** The segment under the pointer, or -1. */
    private int segmentAt(double mouseX, double mouseY) {
        // Outside the row vertically, or left of the control, no segment is hit.
        if (mouseY < y || mouseY >= y + height || mouseX < controlX()) return -1;
        // The stride includes the gap, so a pointer over a gap counts as the segment to its left.
        int index = (int) ((mouseX - controlX()) / (segmentWidth() + GAP));
        // Past the last segment, for example in the rounding remainder at the right, the result is
        // -1.
        return index < Presets.KEYS.length ? index : -1;
    }

    @Override
    public void adjust(int direction) {
        int current = option.current();
        // From custom, right starts at the first preset and left at the last.
        int next = current < 0
                ? (direction > 0 ? 0 : Presets.KEYS.length - 1)
                : Math.max(0, Math.min(Presets.KEYS.length - 1, current + direction));
        // No choose call when already at an end.
        if (next != current) option.choose(next);
    }

    @Override
    public void activate() {
        // Enter cycles and wraps after the last preset; from custom (-1) it picks preset 0.
        option.choose((option.current() + 1) % Presets.KEYS.length);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0 || !m_5953_(mouseX, mouseY)) return false;
        int index = segmentAt(mouseX, mouseY);
        // Any left press inside the row returns true, even one that misses every segment.
        if (index >= 0) option.choose(index);
        return true;
    }

    @Override
    protected void renderControl(GuiGraphics g, Font font, int cx, int cy, int cw, int ch, double mouseX, double mouseY) {
        int current = option.current();
        int hovered = segmentAt(mouseX, mouseY);
        int sw = segmentWidth();
        for (int i = 0; i < Presets.KEYS.length; i++) {
            int sx = cx + i * (sw + GAP);
            boolean on = i == current;
            g.m_280509_(sx, cy, sx + sw, cy + ch, on ? Theme.SELECTED : Theme.FIELD);
            g.m_280637_(sx, cy, sw, ch, on ? Theme.ACCENT_DIM : i == hovered ? Theme.LINE_HOVER : Theme.LINE);
            int textX = sx + 4;
            int room = sw - 8;
            String text = Component.m_237115_("refine.options.preset." + Presets.KEYS[i]).getString();
            // The Smart segment leads with the sparkle when the label still fits beside it.
            if (i == Presets.SMART && font.m_92895_(text) + 14 <= room) {
                GuiRenderer.sparkle(g, textX, cy + (ch - 11) / 2, on ? Theme.ACCENT : Theme.TEXT_FAINT);
                textX += 14;
                room -= 14;
            }
            String label = fit(text, room);
            // The label is centred in whatever room the sparkle left.
            g.m_280056_(font, label, textX + (room - font.m_92895_(label)) / 2, cy + (ch - 8) / 2,
                    on ? Theme.ACCENT : Theme.TEXT_DIM, false);
        }
    }
}
