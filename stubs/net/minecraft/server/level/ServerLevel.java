// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerLevel (host program; see README).
package net.minecraft.server.level;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.RandomState;

/** A dimension as the server runs it; where no chunk is loaded, biomes come from the generator. */
public class ServerLevel extends Level {
    private final ServerChunkCache chunkSource;

    public ServerLevel(ResourceKey<Level> dimension, DimensionType dimensionType, ChunkGenerator generator, RandomState randomState, long biomeZoomSeed) {
        super(dimension, dimensionType, biomeZoomSeed);
        this.chunkSource = new ServerChunkCache(this, generator, randomState);
    }

    @Override
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    @Override
    public Holder<Biome> m_203675_(int quartX, int quartY, int quartZ) {
        return chunkSource.m_8481_().m_62218_().m_203407_(quartX, quartY, quartZ, chunkSource.m_214994_().m_224579_());
    }
}
