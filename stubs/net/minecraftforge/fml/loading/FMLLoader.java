// Stand-in for Forge 1.20.1's net.minecraftforge.fml.loading.FMLLoader (host program; see README).
package net.minecraftforge.fml.loading;

public class FMLLoader {
    private static LoadingModList loadingModList;

    /** Ticked while the game loads to keep the early window responsive; replaceable by a window provider. */
    public static Runnable progressWindowTick = () -> {
    };

    public static synchronized LoadingModList getLoadingModList() {
        // Scanned lazily; Forge sets it at launch.
        if (loadingModList == null) {
            loadingModList = LoadingModList.fromClasspath(FMLLoader.class.getClassLoader());
        }
        return loadingModList;
    }
}
