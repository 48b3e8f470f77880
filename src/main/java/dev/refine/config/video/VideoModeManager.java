package dev.refine.config.video;

import dev.refine.Initializer;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWVidMode;

/**
 * Video modes of the primary monitor, read through GLFW at startup.
 */
public final class VideoModeManager {
    public record VideoMode(int width, int height, int refreshRate) {
        @Override
        public String toString() {
            return width + "x" + height + "@" + refreshRate;
        }
    }

    private static final List<VideoMode> MODES = new ArrayList<>();
    /** The monitor's current (desktop) mode; null when none could be read. */
    private static VideoMode osMode;

    private VideoModeManager() {
    }

    /** Reads the primary monitor's modes; without GLFW or a monitor the list stays empty. */
    public static void init() {
        // Cleared first so a repeated init never appends to an earlier list, and a failed read
        // leaves an empty list and a null osMode rather than old values.
        MODES.clear();
        osMode = null;
        try {
            // Returns true at once when GLFW is already initialized.
            if (!GLFW.glfwInit()) {
                Initializer.LOGGER.warn("Video modes unavailable: GLFW could not be initialized");
                return;
            }
            long monitor = GLFW.glfwGetPrimaryMonitor();
            if (monitor == 0L) {
                Initializer.LOGGER.warn("Video modes unavailable: no monitor");
                return;
            }
            GLFWVidMode.Buffer modes = GLFW.glfwGetVideoModes(monitor);
            if (modes != null) {
                // limit() is the number of modes GLFW returned. Each mode is copied into a record,
                // so the list does not depend on GLFW's buffer staying valid.
                for (int i = 0; i < modes.limit(); i++) {
                    GLFWVidMode m = modes.get(i);
                    MODES.add(new VideoMode(m.width(), m.height(), m.refreshRate()));
                }
            }
            GLFWVidMode current = GLFW.glfwGetVideoMode(monitor);
            if (current != null) {
                osMode = new VideoMode(current.width(), current.height(), current.refreshRate());
            }
            Initializer.LOGGER.info("Video modes: {} available, current {}", MODES.size(), osMode);
        } catch (Throwable t) {
            Initializer.LOGGER.warn("Video modes unavailable: {}", t.toString());
        }
    }
}
