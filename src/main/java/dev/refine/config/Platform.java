package dev.refine.config;

import dev.refine.Initializer;

import java.util.Locale;

/**
 * Detects the operating system, CPU architecture and, on Linux, the display server the game runs
 * under, and logs them at startup.
 */
public final class Platform {
    private Platform() {
    }

    public static void init() {
        // "unknown" stands in when the property is absent.
        String os = System.getProperty("os.name", "unknown");
        String arch = System.getProperty("os.arch", "unknown");
        String display = "";
        // Locale.ROOT keeps the lower-casing independent of the user's default locale.
        if (os.toLowerCase(Locale.ROOT).contains("linux")) {
            // WAYLAND_DISPLAY is set in a Wayland session (also when X11 is offered through
            // XWayland); otherwise DISPLAY names an X server.
            if (System.getenv("WAYLAND_DISPLAY") != null) {
                display = " (Wayland)";
            } else if (System.getenv("DISPLAY") != null) {
                display = " (X11)";
            } else {
                display = " (no display)";
            }
        }
        Initializer.LOGGER.info("Platform: {} {}{}", os, arch, display);
    }
}
