/*
 * Lays out a page's options as one tall content column and places each row widget at its content
 * offset minus the scroll. The constructor creates one widget per option once, and rebuild
 * recomputes the entries, the visible rows and the content height whenever the filter changes.
 * setScroll repositions every row, so hit tests and drawing agree. The selection is an index into
 * visible and is reset by filtering. A press on the scrollbar, or on a row whose widget accepts
 * it, starts a drag that later drag events follow until the release clears it.
 */
package dev.refine.config.gui;

import dev.refine.config.gui.widget.OptionWidget;
import dev.refine.config.gui.widget.VAbstractWidget;
import dev.refine.config.option.Option;
import dev.refine.refine.ui.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * The scrolling list of a page: each block's title followed by one row per option, narrowed by
 * the search filter. Up and down move the keyboard selection, left and right adjust the selected
 * option, enter or space activates it.
 */
public class VOptionList extends GuiElement {
    /**
     * Pixels taken by a block title row.
     */
    private static final int HEADER = 18;
    /**
     * Space added before each shown block except the first.
     */
    private static final int BLOCK_GAP = 6;
    /**
     * A row widget is itemHeight minus this tall, leaving a gap below each row.
     */
    private static final int ROW_GAP = 4;
    /**
     * Width of the strip at the right edge, reserved only while the content overflows.
     */
    private static final int SCROLLBAR = 6;

    /** A block title ({@code widget} null) or an option row, {@code top} pixels into the content. */
    private record Entry(String title, OptionWidget<?> widget, int top) {
    }

    /**
     * Kept for the titles; widgets holds, per block index, the widgets in the same order as
     * block.options().
     */
    private final OptionBlock[] blocks;
    /**
     * Built once, so filtering reuses the same widget objects instead of creating new ones.
     */
    private final List<List<OptionWidget<?>>> widgets = new ArrayList<>();
    private final List<Entry> entries = new ArrayList<>();
    /** The rows the filter lets through, in order; the selection indexes into it. */
    private final List<OptionWidget<?>> visible = new ArrayList<>();
    private final int itemHeight;
    /**
     * Stored raw; matches strips and lowercases it on each call.
     */
    private String query = "";
    private int contentHeight;
    private int scroll;
    /**
     * -1 means no row is selected.
     */
    private int selected = -1;
    private boolean focused;
    /**
     * The row whose press handler returned true; it receives drags and the release until the
     * release clears this field.
     */
    private OptionWidget<?> dragging;
    /**
     * True while the scrollbar thumb is being dragged.
     */
    private boolean scrolling;

    public VOptionList(int x, int y, int width, int height, int itemHeight, OptionBlock[] blocks) {
        setPosition(x, y, width, height);
        this.itemHeight = itemHeight;
        this.blocks = blocks;
        for (OptionBlock block : blocks) {
            List<OptionWidget<?>> row = new ArrayList<>();
            for (Option<?> option : block.options()) {
                // Every widget starts at the list origin; the setScroll call inside rebuild moves
                // it to its row.
                row.add(option.createOptionWidget(x, y, width, itemHeight - ROW_GAP));
            }
            widgets.add(row);
        }
        // Builds the entries and places the rows before the first frame.
        rebuild();
    }

    /** Shows only the options whose name or description contains {@code query}, ignoring case. */
    public void filter(String query) {
        this.query = query;
        // Indices into visible change with the filter, so the old selection and scroll are
        // dropped.
        selected = -1;
        scroll = 0;
        rebuild();
    }

    private boolean matches(Option<?> option) {
        // The query is stripped, so a query of only whitespace is treated as empty and matches
        // every option.
        String q = query.strip().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return true;
        Component tooltip = option.getTooltip();
        // With no tooltip, only the name is searched.
        return option.getName().getString().toLowerCase(Locale.ROOT).contains(q)
                || tooltip != null && tooltip.getString().toLowerCase(Locale.ROOT).contains(q);
    }

    private void rebuild() {
        entries.clear();
        visible.clear();
        int top = 0;
        for (int b = 0; b < blocks.length; b++) {
            List<OptionWidget<?>> shown = widgets.get(b).stream().filter(w -> matches(w.getOption())).toList();
            // A block with no matching option is dropped entirely, with its title and its gap.
            if (shown.isEmpty()) continue;
            // visible is still empty for the first shown block, so the gap only separates blocks.
            // With itemHeight 24, a titled block of 2 rows and then a titled block of 1 row give a
            // header at 0, rows at 18 and 42, the second header at 72, a row at 90, and
            // contentHeight 114.
            if (!visible.isEmpty()) top += BLOCK_GAP;
            // An empty title adds no header, so the rows start at the block's top.
            if (!blocks[b].title().isEmpty()) {
                entries.add(new Entry(blocks[b].title(), null, top));
                top += HEADER;
            }
            for (OptionWidget<?> widget : shown) {
                entries.add(new Entry(null, widget, top));
                visible.add(widget);
                top += itemHeight;
            }
        }
        contentHeight = top;
        // Re-clamps the current scroll to the new content height and repositions the rows.
        setScroll(scroll);
    }

    private int maxScroll() {
        // Zero when everything fits; content 114 in a 100-pixel list gives 14.
        return Math.max(0, contentHeight - height);
    }

    private void setScroll(int value) {
        scroll = Math.max(0, Math.min(maxScroll(), value));
        // Rows are placed on every change, so hit tests always match what is drawn.
        int rowWidth = maxScroll() > 0 ? width - SCROLLBAR - 4 : width;
        for (Entry entry : entries) {
            if (entry.widget() != null) {
                // Rows outside the view are still placed; renderWidget skips drawing them.
                entry.widget().setPosition(x, y + entry.top() - scroll, rowWidth, itemHeight - ROW_GAP);
            }
        }
    }

    private int topOf(OptionWidget<?> widget) {
        for (Entry entry : entries) {
            if (entry.widget() == widget) return entry.top();
        }
        // Returns 0 when the widget has no entry; reveal only looks up the selected row, which
        // always has one.
        return 0;
    }

    /** Scrolls just enough to show the selected row. */
    private void reveal() {
        OptionWidget<?> widget = getSelectedWidget();
        if (widget == null) return;
        int top = topOf(widget);
        // A row above the view is aligned with the view's top.
        if (top < scroll) {
            setScroll(top);
        } else if (top + itemHeight - ROW_GAP > scroll + height) {
            setScroll(top + itemHeight - ROW_GAP - height);
        }
    }

    /** Selects the first row, or the last when coming backwards; false when there is no row. */
    public boolean focusEdge(boolean backwards) {
        if (visible.isEmpty()) return false;
        selected = backwards ? visible.size() - 1 : 0;
        reveal();
        return true;
    }

    public OptionWidget<?> getSelectedWidget() {
        // Null for -1 or any index outside the current visible rows.
        return selected >= 0 && selected < visible.size() ? visible.get(selected) : null;
    }

    public VAbstractWidget getHoveredWidget(double mouseX, double mouseY) {
        // A pointer outside the list finds no row, even where a row placed out of view would
        // contain it.
        if (!m_5953_(mouseX, mouseY)) return null;
        for (OptionWidget<?> widget : visible) {
            if (widget.m_5953_(mouseX, mouseY)) return widget;
        }
        return null;
    }

    /** The shown row of {@code option}, or null. */
    public OptionWidget<?> findOption(Option<?> option) {
        // Only rows that pass the filter are searched, so a hidden option gives null.
        for (OptionWidget<?> widget : visible) {
            if (widget.getOption() == option) return widget;
        }
        return null;
    }

    private boolean overScrollbar(double mouseX) {
        return maxScroll() > 0 && mouseX >= x + width - SCROLLBAR;
    }

    private int thumbHeight() {
        // The thumb shows the visible fraction of the content, at least 14 pixels; height 100 over
        // content 400 gives 25.
        return Math.max(14, height * height / Math.max(1, contentHeight));
    }

    private void scrollTo(double mouseY) {
        int track = height - thumbHeight();
        // Guards the division when the thumb fills the whole height.
        if (track > 0) {
            // Centres the thumb on the pointer. With height 100, content 400, thumb 25, track 75
            // and maxScroll 300, a pointer 50 pixels down gives (50 - 12.5) * 300 / 75 = 150.
            // setScroll clamps positions past either end.
            setScroll((int) Math.round((mouseY - y - thumbHeight() / 2.0) * maxScroll() / track));
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!m_5953_(mouseX, mouseY)) return false;
        // A left press on the strip jumps the thumb there and starts a scrollbar drag.
        if (button == 0 && overScrollbar(mouseX)) {
            scrolling = true;
            scrollTo(mouseY);
            return true;
        }
        for (int i = 0; i < visible.size(); i++) {
            OptionWidget<?> widget = visible.get(i);
            if (widget.m_5953_(mouseX, mouseY)) {
                // Any press on a row selects it. The row becomes the drag target only when its own
                // handler returns true, and a press in the gaps between rows returns false.
                selected = i;
                if (widget.m_6375_(mouseX, mouseY, button)) {
                    dragging = widget;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (scrolling) {
            // While the thumb is held, only the pointer's Y counts.
            scrollTo(mouseY);
            return true;
        }
        // Forwards to the row that took the press, even after the pointer leaves it.
        return dragging != null && dragging.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /** Ends a slider or scrollbar drag, wherever the pointer is. */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Read before both flags are cleared below.
        boolean handled = scrolling || dragging != null;
        if (dragging != null) {
            dragging.m_6348_(mouseX, mouseY, button);
        }
        dragging = null;
        scrolling = false;
        return handled;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        // Returns false outside the list, or when there is nothing to scroll.
        if (!m_5953_(mouseX, mouseY) || maxScroll() == 0) return false;
        // One wheel step moves one itemHeight, and a positive amount scrolls up; amount 1 with
        // itemHeight 24 lowers the scroll by 24.
        setScroll(scroll - (int) Math.round(amount * itemHeight));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        OptionWidget<?> widget = getSelectedWidget();
        switch (keyCode) {
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN -> {
                if (visible.isEmpty()) return false;
                int step = keyCode == GLFW.GLFW_KEY_UP ? -1 : 1;
                // From no selection, either arrow picks the first row; otherwise the index is
                // clamped at both ends without wrapping.
                selected = selected < 0 ? 0 : Math.max(0, Math.min(visible.size() - 1, selected + step));
                reveal();
                return true;
            }
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT -> {
                if (widget == null) return false;
                // Left passes -1 and right passes +1 to the selected row.
                widget.adjust(keyCode == GLFW.GLFW_KEY_LEFT ? -1 : 1);
                return true;
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE -> {
                if (widget == null) return false;
                widget.activate();
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public void m_93692_(boolean focused) {
        // Only decides whether the selected row is drawn highlighted.
        this.focused = focused;
    }

    @Override
    public boolean m_93696_() {
        return focused;
    }

    public void renderWidget(double mouseX, double mouseY) {
        GuiGraphics g = GuiRenderer.guiGraphics;
        Font font = Minecraft.m_91087_().f_91062_;
        // Rows scrolled out of view must not react to a pointer outside the list.
        boolean inside = m_5953_(mouseX, mouseY);
        // A pointer outside the list is passed as (-1, -1), so rows show no hover from it.
        double mx = inside ? mouseX : -1;
        double my = inside ? mouseY : -1;
        OptionWidget<?> current = getSelectedWidget();
        g.m_280588_(x, y, x + width, y + height);
        for (Entry entry : entries) {
            int top = y + entry.top() - scroll;
            // Skips entries lying wholly outside the view; title entries use itemHeight for this
            // test too.
            if (top + itemHeight < y || top > y + height) continue;
            if (entry.widget() == null) {
                g.m_280056_(font, OptionWidget.fit(entry.title(), width - 4), x + 2, top + 5, Theme.ACCENT_TEXT, false);
            } else {
                // The highlight needs both list focus and this row being the selection.
                entry.widget().setSelected(focused && entry.widget() == current);
                entry.widget().render(mx, my);
            }
        }
        g.m_280618_();
        // When the filter leaves no row, a centred message is drawn instead.
        if (visible.isEmpty()) {
            String empty = OptionWidget.fit(Component.m_237115_("refine.options.search.empty").getString(), width - 8);
            g.m_280056_(font, empty, x + (width - font.m_92895_(empty)) / 2, y + 12, Theme.TEXT_FAINT, false);
        }
        if (maxScroll() > 0) {
            int thumb = thumbHeight();
            // The thumb's offset is proportional to the scroll, computed in long so the product
            // cannot overflow int; scroll 150, height 100, thumb 25 and maxScroll 300 give 150 *
            // 75 / 300 = 37.
            int ty = y + (int) ((long) scroll * (height - thumb) / maxScroll());
            int sx = x + width - SCROLLBAR;
            g.m_280509_(sx + 2, y, sx + 4, y + height, Theme.LINE);
            // The thumb is drawn brighter while it is being dragged.
            g.m_280509_(sx + 1, ty, sx + 5, ty + thumb, scrolling ? Theme.ACCENT : Theme.ACCENT_DIM);
        }
    }
}
