// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.presets.WorldPreset (host program; see README).
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.levelgen.WorldDimensions;

/** A world type offered on the create-world screen. */
public class WorldPreset {
    public WorldDimensions m_247748_() {
        return new WorldDimensions(this);
    }
}
