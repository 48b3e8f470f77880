/*
 * Holds an element's rectangle and the hover timing that subclasses use to fade hover effects in
 * and out. updateState must be called repeatedly with the mouse position, so that hovered,
 * hoverTime and the timestamps stay current. getHoverMultiplier turns those values into a 0–1
 * ramp. The remaining listener methods delegate to the interface defaults. m_93692_ ignores its
 * argument, m_93696_ returns false, and narration has priority NONE with no output.
 */
package dev.refine.config.gui;

import net.minecraft.Util;
import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.jetbrains.annotations.Nullable;

/**
 * Base for GUI elements with a position, a size and hover tracking.
 */
public abstract class GuiElement implements GuiEventListener, NarratableEntry {
    protected int width, height;
    public int x, y;
    protected boolean hovered;
    /**
     * Timestamp from Util.m_137550_ taken when the pointer entered.
     */
    protected long hoverStartTime;
    /**
     * Elapsed time since entering, recomputed on each updateState while hovered and reset to 0 on
     * leave.
     */
    protected int hoverTime;
    /**
     * Timestamp taken when the pointer left, used by the fade-out.
     */
    protected long hoverStopTime;

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setPosition(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void updateState(double mX, double mY) {
        // The start time is recorded only on the transition into hover, so hoverTime keeps growing
        // while the pointer stays inside. Leaving records the stop time once.
        if (m_5953_(mX, mY)) {
            if (!hovered) {
                hoverStartTime = Util.m_137550_();
            }
            hovered = true;
            hoverTime = (int) (Util.m_137550_() - hoverStartTime);
        } else {
            if (hovered) {
                hoverStopTime = Util.m_137550_();
            }
            hovered = false;
            hoverTime = 0;
        }
    }

    /**
     * Gets the hover multiplier over a certain time, in milliseconds.
     * @param time The time in milliseconds
     * @return A float representing the amount the element is being hovered (0-1)
     */
    public float getHoverMultiplier(float time) {
        if (hovered) {
            // Ramps up and caps at 1. For example, hoverTime 150 with time 300 gives 0.5.
            return Math.min(hoverTime / time, 1.0F);
        } else {
            int delta = (int) (Util.m_137550_() - hoverStopTime);
            // Ramps down from the moment the pointer left and stops at 0. For example, 100 after
            // leaving with time 300 gives about 0.667. The ramp always starts from 1, however long
            // the hover lasted.
            return Math.max(1.0F - (delta / time), 0.0F);
        }
    }

    /**
     * These overrides only delegate to the GuiEventListener defaults, and subclasses can replace
     * them.
     */
    @Override
    public void m_94757_(double mouseX, double mouseY) {
        GuiEventListener.super.m_94757_(mouseX, mouseY);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return GuiEventListener.super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return GuiEventListener.super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return GuiEventListener.super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        return GuiEventListener.super.m_6050_(mouseX, mouseY, amount);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return GuiEventListener.super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        return GuiEventListener.super.m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return GuiEventListener.super.m_5534_(codePoint, modifiers);
    }

    @Override
    public @Nullable ComponentPath m_264064_(FocusNavigationEvent focusNavigationEvent) {
        return GuiEventListener.super.m_264064_(focusNavigationEvent);
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        // The left and top edges are inclusive and the right and bottom are exclusive. For
        // example, x=10 with width 20 covers 10 up to but not including 30.
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public @Nullable ComponentPath m_264435_() {
        return GuiEventListener.super.m_264435_();
    }

    @Override
    public ScreenRectangle m_264198_() {
        return GuiEventListener.super.m_264198_();
    }

    /**
     * Focus changes are ignored here, so subclasses that need focus must override this.
     */
    @Override
    public void m_93692_(boolean focused) {

    }

    @Override
    public boolean m_93696_() {
        return false;
    }

    @Override
    public NarrationPriority m_142684_() {
        return NarratableEntry.NarrationPriority.NONE;
    }

    @Override
    public void m_142291_(NarrationElementOutput narrationElementOutput) {

    }
}
