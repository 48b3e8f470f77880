// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.GuiGraphics (host program; see README).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/**
 * Paints with java.awt into the main render target's image. GUI units are scaled by the window's
 * GUI scale into framebuffer pixels; the pose's translation and scale apply to everything drawn,
 * the scissor does not follow the pose (as in vanilla).
 */
public class GuiGraphics {
    private static final java.awt.Font GLYPHS = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);

    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private BufferedImage image;
    private Graphics2D graphics;

    public GuiGraphics(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public PoseStack m_280168_() {
        return pose;
    }

    /** Runs the drawing as one batch; painting here is immediate, so it simply runs. */
    public void m_286007_(Runnable drawing) {
        drawing.run();
    }

    /** Fills the rectangle between the two corners with an ARGB colour. */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        Graphics2D g = begin();
        g.setColor(new Color(color, true));
        g.fill(new Rectangle2D.Float(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)));
    }

    /** One-unit outline of the rectangle at x, y with the given width and height. */
    public void m_280637_(int x, int y, int width, int height, int color) {
        m_280509_(x, y, x + width, y + 1, color);
        m_280509_(x, y + height - 1, x + width, y + height, color);
        m_280509_(x, y + 1, x + 1, y + height - 1, color);
        m_280509_(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (shadow) {
            text(text, x + 1, y + 1, (color & 0xFCFCFC) >> 2 | color & 0xFF000000);
        }
        text(text, x, y, color);
        // Vanilla returns one more when a shadow is drawn; this gives the end x either way.
        return x + font.m_92895_(text);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.text(), x, y, color, shadow);
    }

    /** Limits drawing to the rectangle (intersected with any enclosing scissor) until disabled. */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        double scale = minecraft.m_91268_().m_85449_();
        Rectangle area = new Rectangle((int) (x1 * scale), (int) (y1 * scale),
                (int) (Math.max(0, x2 - x1) * scale), (int) (Math.max(0, y2 - y1) * scale));
        scissors.push(scissors.isEmpty() ? area : area.intersection(scissors.peek()));
    }

    public void m_280618_() {
        // An unmatched disable throws NoSuchElementException here; vanilla throws
        // IllegalStateException.
        scissors.pop();
    }

    private void text(String text, int x, int y, int color) {
        // As vanilla's font does, a colour with no alpha is drawn opaque.
        if ((color & 0xFC000000) == 0) {
            color |= 0xFF000000;
        }
        Graphics2D g = begin();
        g.setColor(new Color(color, true));
        g.setFont(GLYPHS);
        int column = 0;
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
            g.drawString(new String(Character.toChars(text.codePointAt(i))), x + column * Font.CHAR_WIDTH, y + 7);
            column++;
        }
    }

    /** The AWT graphics for the current target image, with the scissor and pose applied. */
    private Graphics2D begin() {
        BufferedImage target = minecraft.m_91385_().image;
        if (target != image) {
            if (graphics != null) {
                graphics.dispose();
            }
            image = target;
            graphics = target.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
        graphics.setTransform(new AffineTransform());
        graphics.setClip(scissors.isEmpty() ? null : scissors.peek());
        double scale = minecraft.m_91268_().m_85449_();
        Matrix4f m = pose.m_85850_().m_252922_();
        AffineTransform transform = AffineTransform.getScaleInstance(scale, scale);
        // Only the 2D scale, shear and x/y translation of the pose reach AWT; vanilla applies the
        // full 4x4 matrix.
        transform.concatenate(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
        graphics.setTransform(transform);
        return graphics;
    }
}
