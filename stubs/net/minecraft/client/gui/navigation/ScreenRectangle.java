// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.navigation.ScreenRectangle (host program; see README).
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int left, int top, int width, int height) {
    public static ScreenRectangle empty() {
        return new ScreenRectangle(0, 0, 0, 0);
    }
}
