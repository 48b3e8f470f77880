// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.NoiseChunk (host program; see README).
package net.minecraft.world.level.levelgen;

/** One chunk's (or column's) generation state: the level's router mapped through this chunk's wrap. */
public class NoiseChunk {
    final NoiseRouter router;

    public NoiseChunk(RandomState random) {
        this.router = random.m_224578_().m_224412_(this::m_209213_);
    }

    /** wrap: vanilla turns cache markers into this chunk's caches; the stand-in's functions have none. */
    protected DensityFunction m_209213_(DensityFunction function) {
        return function;
    }
}
