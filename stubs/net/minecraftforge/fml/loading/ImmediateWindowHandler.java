// Stand-in for Forge 1.20.1's net.minecraftforge.fml.loading.ImmediateWindowHandler (host program; see README).
package net.minecraftforge.fml.loading;

public class ImmediateWindowHandler {
    /** The early-window provider; none is installed here, so it stays null unless a provider sets itself. */
    @SuppressWarnings("unused")
    private static ImmediateWindowProvider provider;
}
