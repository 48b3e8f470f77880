/*
 * Picks the GUI scale the option menus use and sets it on the window. A positive menu setting is
 * clamped between 1 and the window's maximum scale; otherwise the game's own scale is stepped down
 * until the framebuffer gives at least a ROOMY_WIDTH by ROOMY_HEIGHT area. apply sets that scale
 * on the window.
 */
package dev.refine.config.gui;

import com.mojang.blaze3d.platform.Window;

import dev.refine.Initializer;

import net.minecraft.client.Minecraft;

public final class MenuScale {
    public static final int ROOMY_WIDTH = 600;
    public static final int ROOMY_HEIGHT = 330;

    private MenuScale() {
    }

    public static int choose(int framebufferWidth, int framebufferHeight, int gameScale, int setting, int maxScale, boolean even) {
        if (setting > 0) return Math.max(1, Math.min(setting, maxScale));
        int step = even ? 2 : 1;
        int scale = gameScale;
        // Example: a 1920x1080 framebuffer at game scale 4 gives 480x270, which is under 600x330,
        // so odd steps move to 3 (640x360) and stop. The scale never drops below 2, and a game
        // scale under 2 + step is kept as is.
        while (scale - step >= 2 && (framebufferWidth / scale < ROOMY_WIDTH || framebufferHeight / scale < ROOMY_HEIGHT)) {
            scale -= step;
        }
        return scale;
    }

    public static int gameScale(Minecraft mc) {
        return mc.m_91268_().m_85385_(mc.f_91066_.m_231928_().m_231551_(), mc.m_91390_());
    }

    public static int maxScale(Minecraft mc) {
        return mc.m_91268_().m_85385_(0, mc.m_91390_());
    }

    public static int resolve(Minecraft mc, int setting) {
        Window window = mc.m_91268_();
        return choose(window.m_85441_(), window.m_85442_(), gameScale(mc), setting, maxScale(mc), mc.m_91390_());
    }

    static void apply(Minecraft mc) {
        mc.m_91268_().m_85378_(resolve(mc, Initializer.CONFIG == null ? 0 : Initializer.CONFIG.menuScale));
    }

    // Restores the game's own GUI scale.
    static void restore(Minecraft mc) {
        mc.m_91268_().m_85378_(gameScale(mc));
    }
}
