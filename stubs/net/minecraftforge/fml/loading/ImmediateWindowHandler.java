// Stand-in for Forge 1.20.1's net.minecraftforge.fml.loading.ImmediateWindowHandler (host program; see README).
package net.minecraftforge.fml.loading;

import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.lwjgl.glfw.GLFW;

public class ImmediateWindowHandler {
    /** The early-window provider; none is installed here, so it stays null unless a provider sets itself. */
    private static ImmediateWindowProvider provider;

    /** Makes the game window: the early provider's, or a plain GLFW window when there is none. */
    public static long setupMinecraftWindow(IntSupplier width, IntSupplier height, Supplier<String> title, LongSupplier monitor) {
        if (provider != null) {
            return provider.setupMinecraftWindow(width, height, title, monitor);
        }
        GLFW.glfwDefaultWindowHints();
        return GLFW.glfwCreateWindow(width.getAsInt(), height.getAsInt(), title.get(), monitor.getAsLong(), 0L);
    }
}
