// Stand-in for Forge 1.20.1's net.minecraftforge.fml.loading.moddiscovery.ModInfo (host program; see README).
package net.minecraftforge.fml.loading.moddiscovery;

import java.util.Map;
import java.util.Optional;

/** One {@code [[mods]]} table of a mods.toml, holding its plain key/value lines. */
public class ModInfo {
    private final Map<String, String> properties;

    public ModInfo(Map<String, String> properties) {
        this.properties = properties;
    }

    public String getModId() {
        return properties.get("modId");
    }

    /**
     * Returns the raw line here, whereas Forge returns a parsed ArtifactVersion.
     */
    public String getVersion() {
        return properties.get("version");
    }

    /** The value stored under the dotted key in this mod's table, if any. */
    public Optional<Object> getConfigElement(String... key) {
        return Optional.ofNullable(properties.get(String.join(".", key)));
    }
}
