// Stand-in for Forge 1.20.1's net.minecraftforge.fml.loading.ImmediateWindowProvider (host program; see README).
package net.minecraftforge.fml.loading;

import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Forge's interface has more methods.
 */
public interface ImmediateWindowProvider {
    String name();

    long setupMinecraftWindow(IntSupplier width, IntSupplier height, Supplier<String> title, LongSupplier monitor);
}
