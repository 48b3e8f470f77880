// Stand-in for Forge 1.20.1's net.minecraftforge.fml.loading.moddiscovery.ModFileInfo (host program; see README).
package net.minecraftforge.fml.loading.moddiscovery;

import java.util.ArrayList;
import java.util.List;

/** One mods.toml file and the mods it declares. */
public class ModFileInfo {
    /**
     * Starts empty here, whereas Forge fills it from the parsed mods.toml.
     */
    private final List<ModInfo> mods = new ArrayList<>();

    public List<ModInfo> getMods() {
        return mods;
    }

    /** The version line of the file's first mod, as written. */
    public String versionString() {
        return mods.isEmpty() ? null : mods.get(0).getVersion();
    }
}
