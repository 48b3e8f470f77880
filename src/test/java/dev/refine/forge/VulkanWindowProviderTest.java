/*
 * Checks the handoff from an early window provider to VulkanWindowProvider. A provider that owns a
 * GLFW window with an OpenGL context and a single-thread scheduler is written by reflection into
 * ImmediateWindowHandler's static provider field. handoff is then called with fixed size, title
 * and monitor suppliers. The test checks that the returned window has no client API and that the
 * early provider was asked for its window exactly once. It also checks that the scheduler was shut
 * down and that both the installed provider and FMLLoader's progress tick now come from
 * VulkanWindowProvider.
 */
package dev.refine.forge;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.ImmediateWindowHandler;
import net.minecraftforge.fml.loading.ImmediateWindowProvider;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Runs under Xvfb. */
class VulkanWindowProviderTest {
    /** An early provider like Forge's own: its OpenGL window is open, its render thread running. */
    static final class EarlyGlProvider implements ImmediateWindowProvider {
        /**
         * Nothing is scheduled here; the test only reads isShutdown afterwards to show that
         * handoff stopped it.
         */
        final ExecutorService renderScheduler = Executors.newSingleThreadScheduledExecutor();
        final long window = GLFW.glfwCreateWindow(320, 240, "early", 0L, 0L);
        /**
         * Counts setupMinecraftWindow calls; the test expects exactly one.
         */
        int handedOver;

        @Override public String name() { return "fmlearlywindow"; }

        @Override public long setupMinecraftWindow(IntSupplier width, IntSupplier height, Supplier<String> title, LongSupplier monitor) {
            handedOver++;
            return window;
        }
    }

    @Test
    void handoffTakesOverTheEarlyWindowAndMakesAWindowWithoutClientApi() throws Exception {
        // Must succeed before the provider is built, because its field initializer creates the
        // window.
        assertTrue(GLFW.glfwInit());
        GLFW.glfwDefaultWindowHints();
        EarlyGlProvider early = new EarlyGlProvider();
        // Confirms the window starts on OpenGL, so the later GLFW_NO_API check shows a real
        // change.
        assertEquals(GLFW.GLFW_OPENGL_API, GLFW.glfwGetWindowAttrib(early.window, GLFW.GLFW_CLIENT_API));
        Field provider = ImmediateWindowHandler.class.getDeclaredField("provider");
        provider.setAccessible(true);
        // A null target works because provider is a static field.
        provider.set(null, early);
        // Kept so the test can show afterwards that handoff replaced the tick.
        Runnable forgeTick = FMLLoader.progressWindowTick;

        long window = VulkanWindowProvider.handoff(() -> 854, () -> 480, () -> "Minecraft* 1.20.1", () -> 0L);

        assertEquals(GLFW.GLFW_NO_API, GLFW.glfwGetWindowAttrib(window, GLFW.GLFW_CLIENT_API));
        assertEquals(window, VulkanWindowProvider.getWindow());
        assertEquals(1, early.handedOver);
        assertTrue(early.renderScheduler.isShutdown());
        assertInstanceOf(VulkanWindowProvider.class, provider.get(null));
        assertNotSame(forgeTick, FMLLoader.progressWindowTick);
        // The prefix check accepts nested and lambda classes declared inside VulkanWindowProvider.
        assertTrue(FMLLoader.progressWindowTick.getClass().getName().startsWith(VulkanWindowProvider.class.getName()));
        // Running the new tick once checks that it works with the handed-over window.
        FMLLoader.progressWindowTick.run();
        GLFW.glfwDestroyWindow(window);
    }
}
