// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.navigation.FocusNavigationEvent (host program; see README).
package net.minecraft.client.gui.navigation;

public interface FocusNavigationEvent {
}
