/*
 * Resolves three GLFW Vulkan entry points by name from the loaded GLFW library and calls them
 * through raw JNI invokers. Each public method first calls the synchronized, once-only init, so
 * lookup happens lazily on first use and later calls reuse the cached addresses. On macOS, init
 * also rewrites GLFW's Vulkan library path to the file LWJGL's Vulkan function provider loaded.
 */
package dev.refine.vulkan.util;

import java.nio.IntBuffer;
import java.nio.LongBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.APIUtil;
import org.lwjgl.system.FunctionProvider;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.Platform;
import org.lwjgl.system.SharedLibrary;
import org.lwjgl.vulkan.VK;
import org.lwjgl.vulkan.VkInstance;

/**
 * Calls GLFW's {@code glfwVulkanSupported}/{@code glfwGetRequiredInstanceExtensions}/
 * {@code glfwCreateWindowSurface} through function addresses resolved directly
 * from the loaded GLFW library.
 */
public final class GlfwVulkan {
    private static long pVulkanSupported;
    private static long pGetRequiredInstanceExtensions;
    private static long pCreateWindowSurface;
    private static boolean initialized;

    private GlfwVulkan() {
    }

    /**
     * The flag is set only at the end, so if the export check throws, the next call retries the
     * whole lookup.
     */
    private static synchronized void init() {
        if (initialized) {
            return;
        }

        SharedLibrary glfw = GLFW.getLibrary();
        pVulkanSupported = glfw.getFunctionAddress("glfwVulkanSupported");
        pGetRequiredInstanceExtensions = glfw.getFunctionAddress("glfwGetRequiredInstanceExtensions");
        pCreateWindowSurface = glfw.getFunctionAddress("glfwCreateWindowSurface");
        // The check covers only these two; a missing glfwVulkanSupported is tolerated, and that
        // method then returns false.
        if (pGetRequiredInstanceExtensions == 0L || pCreateWindowSurface == 0L) {
            throw new IllegalStateException("The GLFW library in use does not export the Vulkan API");
        }

        // macOS: point GLFW's Vulkan loader at the library LWJGL resolved.
        if (Platform.get() == Platform.MACOSX) {
            try {
                FunctionProvider fp = VK.getFunctionProvider();
                if (fp instanceof SharedLibrary lib) {
                    long override = glfw.getFunctionAddress("_glfw_vulkan_library");
                    if (override != 0L) {
                        // Any earlier path string is freed before a new off-heap UTF-8 copy of the
                        // library path is stored in its place.
                        long old = MemoryUtil.memGetAddress(override);
                        if (old != 0L) {
                            MemoryUtil.nmemFree(old);
                        }
                        MemoryUtil.memPutAddress(override, MemoryUtil.memAddress(MemoryUtil.memUTF8(lib.getPath())));
                    }
                }
            } catch (Throwable t) {
                // Failure here is only logged, and init still completes.
                APIUtil.apiLog("ReFine: unable to set GLFW Vulkan loader path: " + t);
            }
        }

        initialized = true;
    }

    public static boolean glfwVulkanSupported() {
        init();
        return pVulkanSupported != 0L && JNI.invokeI(pVulkanSupported) != 0;
    }

    public static PointerBuffer glfwGetRequiredInstanceExtensions() {
        init();
        MemoryStack stack = MemoryStack.stackGet();
        // Restoring the saved pointer releases the count slot; the returned buffer wraps GLFW's
        // array, not stack memory, and is null when GLFW returns no array.
        int sp = stack.getPointer();
        try {
            IntBuffer count = stack.callocInt(1);
            long result = JNI.invokePP(MemoryUtil.memAddress(count), pGetRequiredInstanceExtensions);
            return MemoryUtil.memPointerBufferSafe(result, count.get(0));
        } finally {
            stack.setPointer(sp);
        }
    }

    public static int glfwCreateWindowSurface(VkInstance instance, long window, long allocator, LongBuffer pSurface) {
        init();
        // The raw VkResult code is returned unchanged, and the surface handle is written into
        // pSurface.
        return JNI.invokePPPPI(instance.address(), window, allocator, MemoryUtil.memAddress(pSurface), pCreateWindowSurface);
    }
}
