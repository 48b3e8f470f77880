// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.narration.NarrationElementOutput (host program; see README).
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
