// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.Overlay (host program; see README).
package net.minecraft.client.gui.screens;

/** Something drawn over everything while it is set on Minecraft (the loading overlay). */
public abstract class Overlay {
}
