// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.MultiNoiseBiomeSource (host program; see README).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

/**
 * The overworld's biomes, chosen from the climate at each quart column: oceans where the land is
 * low, peaks where it is high, else by temperature and humidity. Height (quartY) does not matter.
 */
public class MultiNoiseBiomeSource extends BiomeSource {
    private final Holder<Biome> deepOcean, ocean, stonyPeaks, frozenPeaks, desert, taiga, forest, birchForest, plains;

    public MultiNoiseBiomeSource(Registry<Biome> biomes) {
        deepOcean = get(biomes, Biomes.DEEP_OCEAN);
        ocean = get(biomes, Biomes.OCEAN);
        stonyPeaks = get(biomes, Biomes.f_186759_);
        frozenPeaks = get(biomes, Biomes.f_186757_);
        desert = get(biomes, Biomes.f_48203_);
        taiga = get(biomes, Biomes.TAIGA);
        forest = get(biomes, Biomes.FOREST);
        birchForest = get(biomes, Biomes.f_48149_);
        plains = get(biomes, Biomes.f_48202_);
    }

    private static Holder<Biome> get(Registry<Biome> biomes, ResourceKey<Biome> key) {
        return biomes.m_246971_(key);
    }

    /**
     * Fixed thresholds over nine biomes; vanilla takes the nearest climate-parameter match, depth
     * included.
     */
    @Override
    public Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        int x = quartX << 2, z = quartZ << 2;
        double c = sampler.continentalness(x, z), t = sampler.temperature(x, z), h = sampler.humidity(x, z);
        if (c < -0.25) return deepOcean;
        if (c < 0.0) return ocean;
        if (c > 0.45) return t < -0.1 ? frozenPeaks : stonyPeaks;
        if (t > 0.3 && h < 0.0) return desert;
        if (t < -0.25) return taiga;
        if (h > 0.25) return forest;
        if (h > 0.05 && t < 0.0) return birchForest;
        return plains;
    }
}
