// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.ComponentPath (host program; see README).
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.events.GuiEventListener;

/** A path to a focused element; only the leaf form is needed here. */
public interface ComponentPath {
    GuiEventListener component();

    static ComponentPath leaf(GuiEventListener component) {
        return () -> component;
    }
}
