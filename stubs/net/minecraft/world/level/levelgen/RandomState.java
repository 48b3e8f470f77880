// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.RandomState (host program; see README).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

/** The seeded noise state of a level's generation; here only its climate sampler. */
public final class RandomState {
    private final Climate.Sampler sampler;

    public RandomState(Climate.Sampler sampler) {
        this.sampler = sampler;
    }

    public Climate.Sampler m_224579_() {
        return sampler;
    }
}
