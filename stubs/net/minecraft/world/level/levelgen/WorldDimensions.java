// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.WorldDimensions (host program; see README).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;

/** The dimensions of a world, as made from the preset chosen for it; only the overworld here. */
public record WorldDimensions(DimensionType overworldType, ChunkGenerator overworldGenerator) {
}
