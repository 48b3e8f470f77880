package dev.refine.config.gui.widget;

import dev.refine.config.gui.GuiElement;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;

/**
 * Base for the settings widgets: drawn through GuiRenderer, with an active, a focused and a
 * selected state.
 */
public abstract class VAbstractWidget extends GuiElement {
    /**
     * Whether focus outlines are drawn. Screens set it every frame: on after key input, off after
     * pointer input.
     */
    public static boolean focusVisible;

    /**
     * Inactive buttons ignore clicks and keys, and draw in the disabled colours with no hover
     * blend.
     */
    public boolean active = true;
    protected boolean focused;
    /**
     * Set through setSelected. A navigation button draws the selected state as the current page,
     * with an accent bar.
     */
    protected boolean selected;

    public abstract void render(double mouseX, double mouseY);

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean m_93696_() {
        return focused;
    }

    protected static Font font() {
        return Minecraft.m_91087_().f_91062_;
    }
}
