// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.WorldDataConfiguration (host program; see README).
package net.minecraft.world.level;

/** The data packs and feature flags a world is created with; only vanilla's default exists here. */
public record WorldDataConfiguration() {
    /**
     * Holds no data packs or feature flags, unlike vanilla's.
     */
    public static final WorldDataConfiguration f_244649_ = new WorldDataConfiguration();
}
