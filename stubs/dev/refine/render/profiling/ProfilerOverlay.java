// Inert stand-in for the Vulkan renderer backend's render.profiling.ProfilerOverlay (no GPU here; see README).
package dev.refine.render.profiling;

import net.minecraft.client.gui.GuiGraphics;

public class ProfilerOverlay {
    public static boolean shouldRender;
    /** Created by the backend with its renderer; there is none here, so it stays null. */
    public static ProfilerOverlay INSTANCE;

    public void render(GuiGraphics graphics) { }
}
