package dev.refine.config.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.refine.refine.ui.Theme;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Drawing helpers shared by the settings screens: backdrop, panels, tooltips and small icons,
 * all filled in the {@link Theme} colours. Screens set {@link #guiGraphics} at the start of each
 * frame; widgets that get no graphics argument draw through it.
 */
public final class GuiRenderer {
    /**
     * This is only valid while a screen frame is drawing. Outside of one it holds the previous
     * frame's graphics, or null before the first frame.
     */
    public static GuiGraphics guiGraphics;
    public static PoseStack pose;

    private GuiRenderer() {
    }

    public static void setPoseStack(PoseStack poseStack) {
        pose = poseStack;
    }

    /**
     * Screen background: over a world the screen's own background dims it, then a tint in the
     * theme colour; without a world a top-to-bottom gradient in 4-unit bands.
     */
    public static void backdrop(GuiGraphics g, Minecraft mc, Screen screen, int width, int height) {
        // Only f_91073_ decides between the tint and the gradient here.
        if (mc.f_91073_ != null) {
            screen.m_280273_(g);
            g.m_280509_(0, 0, width, height, Theme.alpha(Theme.BG, 0.6f));
        } else {
            for (int y = 0; y < height; y += 4) {
                // Bands are 4 pixels, and the last one is cut at height. For height 10 the bands
                // are 0-4, 4-8 and 8-10, mixed at 0, 0.4 and 0.8. Math.max keeps the divisor
                // positive.
                g.m_280509_(0, y, width, Math.min(height, y + 4), Theme.mix(Theme.BG_TOP, Theme.BG_BOTTOM, y / (float) Math.max(1, height)));
            }
        }
    }

    /** A panel with a soft shadow and a one-pixel border. */
    public static void panel(GuiGraphics g, int x, int y, int width, int height) {
        // The shadow goes first, offset 3 pixels down and right, so the panel covers the
        // overlapping part.
        g.m_280509_(x + 3, y + 3, x + width + 3, y + height + 3, Theme.SHADOW);
        g.m_280509_(x, y, x + width, y + height, Theme.PANEL);
        g.m_280637_(x, y, width, height, Theme.LINE);
    }

    /**
     * A wrapped tooltip next to the pointer, flipped to the pointer's left when it would leave
     * the screen on the right, and kept inside the screen vertically.
     */
    public static void tooltip(GuiGraphics g, Font font, Component text, int mouseX, int mouseY, int screenWidth, int screenHeight) {
        if (text == null) return;
        // Wrap width is the screen width less 24, clamped to 40-240. A 200 screen gives 176, and a
        // 50 screen still gives 40.
        List<FormattedCharSequence> lines = font.m_92923_(text, Math.max(40, Math.min(240, screenWidth - 24)));
        if (lines.isEmpty()) return;
        int w = 0;
        for (FormattedCharSequence line : lines) {
            w = Math.max(w, font.m_92724_(line));
        }
        // Lines are 10 pixels apart, with no gap after the last one: 3 lines make 29.
        int h = lines.size() * 10 - 1;
        int x = mouseX + 12;
        if (x + w + 6 > screenWidth) {
            // Left edge at least 6, so the 5-pixel padding stays on screen.
            x = Math.max(6, mouseX - 12 - w);
        }
        // When the tooltip is taller than the screen, the top bound of 6 wins over the bottom one.
        int y = Math.max(6, Math.min(mouseY - 12, screenHeight - h - 6));
        g.m_280509_(x - 5, y - 5, x + w + 5, y + h + 5, Theme.PANEL_SOLID);
        g.m_280637_(x - 5, y - 5, w + 10, h + 10, Theme.LINE_HOVER);
        for (FormattedCharSequence line : lines) {
            g.m_280649_(font, line, x, y, Theme.TEXT, false);
            y += 10;
        }
    }

    /** Search icon, 9 by 9: a ring with a handle to the lower right. */
    public static void magnifier(GuiGraphics g, int x, int y, int color) {
        g.m_280637_(x, y, 6, 6, color);
        for (int i = 0; i < 3; i++) {
            // Three 2-by-2 steps from (5,5) reach (9,9), which makes the icon 9 by 9.
            g.m_280509_(x + 5 + i, y + 5 + i, x + 7 + i, y + 7 + i, color);
        }
    }

    /** Clear icon, a 5 by 5 diagonal cross. */
    public static void cross(GuiGraphics g, int x, int y, int color) {
        for (int i = 0; i < 5; i++) {
            g.m_280509_(x + i, y + i, x + i + 1, y + i + 1, color);
            // The two one-pixel diagonals cross at i = 2.
            g.m_280509_(x + 4 - i, y + i, x + 5 - i, y + i + 1, color);
        }
    }

    /** Benchmark icon, 10 by 10: three rising bars on a baseline. */
    public static void chart(GuiGraphics g, int x, int y, int color) {
        g.m_280509_(x + 1, y + 6, x + 3, y + 9, color);
        g.m_280509_(x + 4, y + 3, x + 6, y + 9, color);
        g.m_280509_(x + 7, y, x + 9, y + 9, color);
        g.m_280509_(x, y + 9, x + 10, y + 10, color);
    }

    /** Folder icon, 10 by 9: a tab over an outlined body. */
    public static void folder(GuiGraphics g, int x, int y, int color) {
        g.m_280509_(x, y, x + 4, y + 2, color);
        g.m_280637_(x, y + 2, 10, 7, color);
    }

    /** Smart icon, 11 by 11: a four-pointed star with a small one beside it. */
    public static void sparkle(GuiGraphics g, int x, int y, int color) {
        g.m_280509_(x + 4, y + 1, x + 5, y + 10, color);
        g.m_280509_(x, y + 5, x + 9, y + 6, color);
        g.m_280509_(x + 3, y + 4, x + 6, y + 7, color);
        g.m_280509_(x + 9, y, x + 10, y + 3, color);
        g.m_280509_(x + 8, y + 1, x + 11, y + 2, color);
    }
}
