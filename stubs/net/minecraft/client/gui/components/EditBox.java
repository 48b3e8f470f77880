// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.EditBox (host program; see README).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** A one-line text field: typing, backspace/delete, cursor keys and clicks, a change responder. */
public class EditBox implements GuiEventListener, NarratableEntry {
    private final Font font;
    private final int x, y, width, height;
    private String value = "";
    private int cursor;
    private int displayPos;
    private int maxLength = 32;
    private int textColor = 0xE0E0E0;
    private boolean bordered = true;
    private boolean focused;
    private int frame;
    private Consumer<String> responder;

    /**
     * The message argument is ignored in this stub, whereas Minecraft's EditBox keeps it as the
     * widget's message, which its narration reads.
     */
    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int m_252754_() {
        return x;
    }

    public int m_252907_() {
        return y;
    }

    public int m_5711_() {
        return width;
    }

    public int m_93694_() {
        return height;
    }

    public String m_94155_() {
        return value;
    }

    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_94182_(boolean bordered) {
        this.bordered = bordered;
    }

    public void m_94202_(int color) {
        this.textColor = color;
    }

    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursor = Math.min(cursor, length);
            changed();
        }
    }

    public int m_94207_() {
        return cursor;
    }

    public void m_94192_(int position) {
        cursor = Math.max(0, Math.min(position, value.length()));
    }

    /** Cursor blink. */
    public void m_94120_() {
        frame++;
    }

    @Override
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean m_93696_() {
        return focused;
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** A left click inside moves the cursor to the clicked character. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0 || !m_5953_(mouseX, mouseY)) {
            return false;
        }
        int offset = (int) Math.floor(mouseX) - textX();
        m_94192_(displayPos + font.m_92834_(value.substring(displayPos), offset).length());
        return true;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!focused || codePoint < ' ' || codePoint == 127 || codePoint == '\u00a7') {
            return false;
        }
        if (value.length() < maxLength) {
            value = value.substring(0, cursor) + codePoint + value.substring(cursor);
            cursor++;
            changed();
        }
        return true;
    }

    /**
     * This stub handles only single-character deletion and cursor movement. Minecraft's EditBox
     * also has Shift selection, Control word steps, and the select-all, copy, cut and paste
     * shortcuts.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!focused) {
            return false;
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                    changed();
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                    changed();
                }
            }
            case GLFW.GLFW_KEY_LEFT -> m_94192_(cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> m_94192_(cursor + 1);
            case GLFW.GLFW_KEY_HOME -> m_94192_(0);
            case GLFW.GLFW_KEY_END -> m_94192_(value.length());
            default -> {
                return false;
            }
        }
        return true;
    }

    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (bordered) {
            g.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, focused ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.m_280509_(x, y, x + width, y + height, 0xFF000000);
        }
        int inner = bordered ? width - 8 : width;
        // Scroll so the cursor stays inside the box.
        displayPos = Math.min(displayPos, cursor);
        while (font.m_92895_(value.substring(displayPos, cursor)) > inner) {
            displayPos++;
        }
        String shown = font.m_92834_(value.substring(displayPos), inner);
        int tx = textX();
        int ty = bordered ? y + (height - 8) / 2 : y;
        g.m_280056_(font, shown, tx, ty, textColor, true);
        if (focused && frame / 6 % 2 == 0) {
            int cx = tx + font.m_92895_(value.substring(displayPos, cursor));
            if (cursor == value.length()) {
                g.m_280056_(font, "_", cx, ty, textColor, true);
            } else {
                g.m_280509_(cx, ty - 1, cx + 1, ty + 1 + font.f_92710_, 0xFFD0D0D0);
            }
        }
    }

    private int textX() {
        return bordered ? x + 4 : x;
    }

    private void changed() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    /**
     * This stub never returns HOVERED, while Minecraft's widgets report HOVERED when the pointer
     * is over them and they are not focused.
     */
    @Override
    public NarrationPriority m_142684_() {
        return focused ? NarrationPriority.FOCUSED : NarrationPriority.NONE;
    }

    /**
     * The output gets nothing in this stub, whereas Minecraft's EditBox narrates its current
     * value.
     */
    @Override
    public void m_142291_(NarrationElementOutput output) {
    }
}
