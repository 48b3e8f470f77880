// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.Window (host program; see README).
package com.mojang.blaze3d.platform;

import net.minecraftforge.fml.loading.ImmediateWindowHandler;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWVidMode;

/**
 * The game window: its GLFW handle, framebuffer size, GUI scale
 * and frame-rate limit.
 */
public class Window {
    /** eventHandler */
    private final WindowEventHandler f_85345_;
    private long window;
    private int framebufferWidth;
    private int framebufferHeight;
    private double guiScale;
    private int guiScaledWidth;
    private int guiScaledHeight;
    private int framerateLimit;
    private boolean vsync;

    public Window(WindowEventHandler eventHandler, int width, int height) {
        this.f_85345_ = eventHandler;
        this.framebufferWidth = width;
        this.framebufferHeight = height;
        this.window = ImmediateWindowHandler.setupMinecraftWindow(() -> width, () -> height, () -> "Minecraft* 1.20.1", () -> 0L);
        // onFramebufferResize: a new framebuffer size is taken and the game lays itself out again.
        GLFW.glfwSetFramebufferSizeCallback(window, (handle, w, h) -> {
            if (w > 0 && h > 0 && (w != framebufferWidth || h != framebufferHeight)) {
                framebufferWidth = w;
                framebufferHeight = h;
                f_85345_.m_5741_();
            }
        });
        // onFocus: the client is told when the window gains or loses the input focus.
        GLFW.glfwSetWindowFocusCallback(window, (handle, focused) -> f_85345_.m_7440_(focused));
        m_85378_(1.0);
    }

    /** The GLFW window handle. */
    public long m_85439_() {
        return window;
    }

    /** Framebuffer width in pixels. */
    public int m_85441_() {
        return framebufferWidth;
    }

    /** Framebuffer height in pixels. */
    public int m_85442_() {
        return framebufferHeight;
    }

    public int m_85445_() {
        return guiScaledWidth;
    }

    public int m_85446_() {
        return guiScaledHeight;
    }

    public double m_85449_() {
        return guiScale;
    }

    /** Sets the GUI scale; the GUI size is the framebuffer size divided by it, rounded up. */
    public void m_85378_(double scale) {
        this.guiScale = scale;
        this.guiScaledWidth = (int) Math.ceil(framebufferWidth / scale);
        this.guiScaledHeight = (int) Math.ceil(framebufferHeight / scale);
    }

    /**
     * The largest scale up to {@code guiScale} (0 = as large as fits) that leaves at least 320x240
     * GUI units; with forced Unicode the scale is made even.
     */
    public int m_85385_(int guiScale, boolean forceUnicode) {
        int scale = 1;
        while (scale != guiScale && scale < framebufferWidth && scale < framebufferHeight
                && framebufferWidth / (scale + 1) >= 320 && framebufferHeight / (scale + 1) >= 240) {
            scale++;
        }
        if (forceUnicode && scale % 2 != 0) {
            scale++;
        }
        return scale;
    }

    public void m_85380_(int limit) {
        this.framerateLimit = limit;
    }

    public int m_85434_() {
        return framerateLimit;
    }

    /** updateVsync */
    public void m_85409_(boolean vsync) {
        // Only stored; the game also sets the GLFW swap interval here.
        this.vsync = vsync;
    }

    /** The refresh rate of the primary monitor, 0 when GLFW has no window or video mode. */
    public int m_85377_() {
        if (window == 0) {
            return 0;
        }
        GLFWVidMode mode = GLFW.glfwGetVideoMode(GLFW.glfwGetPrimaryMonitor());
        return mode == null ? 0 : mode.refreshRate();
    }
}
