// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.RandomState (host program; see README).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

/** The seeded noise state of a level's generation: its climate sampler and its router. */
public final class RandomState {
    private final Climate.Sampler sampler;
    private final NoiseRouter router;

    /**
     * Vanilla's is private; instances come from RandomState.create.
     */
    public RandomState(Climate.Sampler sampler, NoiseRouter router) {
        this.sampler = sampler;
        this.router = router;
    }

    public NoiseRouter m_224578_() {
        return router;
    }

    public Climate.Sampler m_224579_() {
        return sampler;
    }
}
