package dev.refine.forge;

import org.lwjgl.glfw.GLFW;

/**
 * GLFW window hints for the Vulkan game window.
 */
public final class WindowHints {
    private WindowHints() {
    }

    /**
     * Resets the hints another window provider may have left (OpenGL context version, profile)
     * and asks for a window without a client API, as Vulkan needs; applies to the next
     * glfwCreateWindow.
     */
    public static void applyVulkanHints() {
        // Defaults first, so a hint left set for an earlier window cannot carry into this one.
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
    }
}
