// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.Font (host program; see README).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** A fixed-width font: every character is 6 GUI units wide, lines are 9 high. */
public class Font {
    public static final int CHAR_WIDTH = 6;

    public final int f_92710_ = 9;

    /**
     * Counts every code point, so § formatting codes take width here; vanilla's width skips them.
     */
    public int m_92895_(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    public int m_92724_(FormattedCharSequence text) {
        return m_92895_(text.text());
    }

    /** The longest start of the text that is at most maxWidth wide. */
    public String m_92834_(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        return chars >= count ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** Wraps at spaces (or inside a word that is too long) and at line breaks. */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (m_92895_(rest) > maxWidth) {
                String head = m_92834_(rest, maxWidth);
                if (head.isEmpty()) {
                    head = rest.substring(0, rest.offsetByCodePoints(0, 1));
                }
                int space = rest.charAt(head.length()) == ' ' ? head.length() : head.lastIndexOf(' ');
                int cut = space > 0 ? space : head.length();
                String line = rest.substring(0, cut).stripTrailing();
                lines.add(() -> line);
                rest = rest.substring(cut).stripLeading();
            }
            String last = rest;
            lines.add(() -> last);
        }
        return lines;
    }
}
