// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ChunkGenerator (host program; see README).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/** Decides a level's terrain: heights and block columns anywhere, and the blocks of new chunks. */
public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource m_62218_() {
        return biomeSource;
    }

    public abstract int m_6337_();

    /** The first free y above the heightmap's top block of the column at block (x, z). */
    public abstract int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random);

    public abstract NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random);

    /** Fills a new, empty chunk with its blocks and biomes (vanilla's generation steps in one). */
    public abstract void generate(ChunkAccess chunk, RandomState random);
}
