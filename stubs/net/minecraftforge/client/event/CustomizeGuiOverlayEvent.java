// Stand-in for Forge 1.20.1's net.minecraftforge.client.event.CustomizeGuiOverlayEvent (host program; see README).
package net.minecraftforge.client.event;

import java.util.ArrayList;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.eventbus.api.Event;

public abstract class CustomizeGuiOverlayEvent extends Event {
    /**
     * Forge's event also carries the partial tick; this stub has none.
     */
    private final Window window;
    private final GuiGraphics guiGraphics;

    protected CustomizeGuiOverlayEvent(Window window, GuiGraphics guiGraphics) {
        this.window = window;
        this.guiGraphics = guiGraphics;
    }

    public Window getWindow() {
        return window;
    }

    public GuiGraphics getGuiGraphics() {
        return guiGraphics;
    }

    /** Posted with the F3 screen's left and right lines before they are drawn; listeners may edit the lists. */
    public static class DebugText extends CustomizeGuiOverlayEvent {
        private final ArrayList<String> left;
        private final ArrayList<String> right;

        public DebugText(Window window, GuiGraphics guiGraphics, ArrayList<String> left, ArrayList<String> right) {
            super(window, guiGraphics);
            this.left = left;
            this.right = right;
        }

        public ArrayList<String> getLeft() {
            return left;
        }

        public ArrayList<String> getRight() {
            return right;
        }
    }
}
