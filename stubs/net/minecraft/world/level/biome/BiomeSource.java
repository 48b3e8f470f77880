// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.BiomeSource (host program; see README).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** Where a chunk generator's biomes come from, by quart position and climate. */
public abstract class BiomeSource {
    public abstract Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler);
}
