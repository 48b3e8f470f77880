// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.WorldDimensions (host program; see README).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.levelgen.presets.WorldPreset;

/** The dimensions of a new world, as made from the preset chosen for it. */
public record WorldDimensions(WorldPreset preset) {
}
