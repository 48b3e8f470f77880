/*
 * Lets the game window be created as a GLFW window for Vulkan in place of Forge's early OpenGL
 * window. handoff reads Forge's current provider by reflection, destroys that provider's window
 * after stopping its render scheduler, then writes a new instance into the same static field and
 * creates the window. The handle is kept in one static field that is shared by all instances. The
 * per-frame tick, the framebuffer size query and getWindow all read that field, and each does
 * nothing useful until a window exists.
 */
package dev.refine.forge;

import dev.refine.Initializer;

import java.lang.reflect.Field;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.ImmediateWindowHandler;
import net.minecraftforge.fml.loading.ImmediateWindowProvider;

import org.lwjgl.glfw.GLFW;

/**
 * Forge {@link ImmediateWindowProvider} that creates the game window for Vulkan.
 * {@link #handoff} replaces Forge's early window provider, applies the Vulkan window hints
 * ({@link WindowHints#applyVulkanHints()}) and then creates the GLFW window.
 */
public final class VulkanWindowProvider implements ImmediateWindowProvider {
    /**
     * GLFW handle of the created window. A value of 0 means no window exists yet. Only
     * createVulkanWindow assigns it.
     */
    private static long window = 0L;

    @Override
    public String name() {
        return "refine";
    }

    /**
     * The runnable handed back is periodicTick, which polls GLFW events once a window has been
     * created.
     */
    public Runnable initialize(String[] args) {
        return this::periodicTick;
    }

    public void updateFramebufferSize(IntConsumer width, IntConsumer height) {
        // Before a window exists, neither consumer is called, so the caller's values stay
        // unchanged.
        if (window == 0L) {
            return;
        }
        int[] w = new int[1];
        int[] h = new int[1];
        GLFW.glfwGetFramebufferSize(window, w, h);
        // Each side is clamped to at least 1, so a framebuffer reported as 0x0 (for example while
        // minimized) is passed on as 1x1.
        width.accept(Math.max(w[0], 1));
        height.accept(Math.max(h[0], 1));
    }

    @Override
    public long setupMinecraftWindow(IntSupplier width, IntSupplier height, Supplier<String> title, LongSupplier monitor) {
        // Creates the window directly, without the takeover or the hints that handoff applies
        // first.
        return createVulkanWindow(width, height, title, monitor);
    }

    public boolean positionWindow(Optional<Object> monitor, IntConsumer widthSetter, IntConsumer heightSetter, IntConsumer xSetter, IntConsumer ySetter) {
        // Moves nothing and calls none of the setters.
        return false;
    }

    public <T> Supplier<T> loadingOverlay(Supplier<?> mc, Supplier<?> ri, Consumer<Optional<Throwable>> ex, boolean fade) {
        // The suppliers are resolved only when the returned supplier runs, and each call builds a
        // new LoadingOverlay. The cast to T is unchecked.
        return () -> (T) new LoadingOverlay((Minecraft) mc.get(), (ReloadInstance) ri.get(), ex, fade);
    }

    public void updateModuleReads(ModuleLayer layer) {
    }

    public void periodicTick() {
        if (window != 0L) {
            GLFW.glfwPollEvents();
        }
    }

    public String getGLVersion() {
        // Fixed version string that is returned whatever window was created.
        return "3.2";
    }

    /**
     * Closes Forge's early display (if another provider owns it), installs this provider,
     * applies the Vulkan window hints and creates the game window.
     */
    public static long handoff(IntSupplier width, IntSupplier height, Supplier<String> title, LongSupplier monitor) {
        ImmediateWindowProvider current = getProvider();
        // Takeover is skipped when no provider could be read (including a failed reflective read),
        // when it is already this class, or when it is named "dummyprovider".
        if (current != null && !(current instanceof VulkanWindowProvider) && !"dummyprovider".equals(current.name())) {
            Initializer.LOGGER.info("Taking over Forge early window provider '{}' (OpenGL) -> Vulkan window", current.name());
            closeEarlyDisplay(current, width, height, title, monitor);
        }

        // The instance is installed first so Forge's progress tick polls through this class before
        // the new window exists.
        installSelf();
        WindowHints.applyVulkanHints();
        return createVulkanWindow(width, height, title, monitor);
    }

    private static long createVulkanWindow(IntSupplier width, IntSupplier height, Supplier<String> title, LongSupplier monitor) {
        // A share argument of 0 means no context is shared with another window. A monitor of 0
        // gives a windowed window.
        long handle = GLFW.glfwCreateWindow(width.getAsInt(), height.getAsInt(), title.get(), monitor.getAsLong(), 0L);
        if (handle == 0L) {
            throw new IllegalStateException("ReFine: failed to create GLFW window (GLFW_NO_API)");
        }
        window = handle;
        return handle;
    }

    private static void closeEarlyDisplay(ImmediateWindowProvider early, IntSupplier width, IntSupplier height, Supplier<String> title, LongSupplier monitor) {
        try {
            // The early provider is asked for its window handle so it can be destroyed. Its
            // scheduler is stopped before the destroy so its tasks no longer run against that
            // window.
            long glWindow = early.setupMinecraftWindow(width, height, title, monitor);
            stopEarlyScheduler(early);
            // Release the early GL context before destroying its window.
            GLFW.glfwMakeContextCurrent(0L);
            if (glWindow != 0L) {
                GLFW.glfwDestroyWindow(glWindow);
            }
        } catch (Throwable t) {
            // Any failure is logged and swallowed, so handoff still goes on to create the Vulkan
            // window.
            Initializer.LOGGER.error("Failed to take over Forge early window, continuing anyway", t);
        }
    }

    private static void stopEarlyScheduler(ImmediateWindowProvider early) {
        try {
            // getDeclaredField searches only the provider's own class, not its superclasses. A
            // missing field is treated as having nothing to stop.
            Field f = early.getClass().getDeclaredField("renderScheduler");
            f.setAccessible(true);
            if (f.get(early) instanceof ExecutorService scheduler) {
                scheduler.shutdownNow();
                // shutdownNow interrupts running tasks. After waiting at most 2 seconds, execution
                // continues whether or not the scheduler has terminated.
                if (!scheduler.awaitTermination(2L, TimeUnit.SECONDS)) {
                    Initializer.LOGGER.warn("Early display scheduler did not terminate in time");
                }
            }
        } catch (NoSuchFieldException e) {
            // Provider without a scheduler field: nothing to stop.
        } catch (Throwable t) {
            Initializer.LOGGER.warn("Unable to stop early display scheduler", t);
        }
    }

    private static ImmediateWindowProvider getProvider() {
        try {
            // Reads the private static provider field of Forge's handler.
            Field f = ImmediateWindowHandler.class.getDeclaredField("provider");
            f.setAccessible(true);
            return (ImmediateWindowProvider) f.get(null);
        } catch (Throwable t) {
            Initializer.LOGGER.warn("Unable to read ImmediateWindowHandler.provider", t);
            return null;
        }
    }

    private static void installSelf() {
        VulkanWindowProvider self = new VulkanWindowProvider();
        try {
            Field f = ImmediateWindowHandler.class.getDeclaredField("provider");
            f.setAccessible(true);
            // If this write fails, the error is logged, but the progress tick below is still
            // redirected.
            f.set(null, self);
        } catch (Throwable t) {
            Initializer.LOGGER.error("Unable to install ReFine window provider", t);
        }
        FMLLoader.progressWindowTick = self::periodicTick;
    }

    /**
     * Returns 0 until createVulkanWindow has succeeded.
     */
    public static long getWindow() {
        return window;
    }
}
