// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.BiomeManager (host program; see README).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** Biome lookups of a level, on the 4-block quart grid of its noise biome source. */
public class BiomeManager {
    private final NoiseBiomeSource noiseBiomeSource;
    private final long biomeZoomSeed;

    public BiomeManager(NoiseBiomeSource noiseBiomeSource, long biomeZoomSeed) {
        this.noiseBiomeSource = noiseBiomeSource;
        this.biomeZoomSeed = biomeZoomSeed;
    }

    public Holder<Biome> m_204210_(int quartX, int quartY, int quartZ) {
        return noiseBiomeSource.m_203495_(quartX, quartY, quartZ);
    }

    public interface NoiseBiomeSource {
        Holder<Biome> m_203495_(int quartX, int quartY, int quartZ);
    }
}
