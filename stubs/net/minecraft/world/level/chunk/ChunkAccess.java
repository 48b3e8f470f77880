// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ChunkAccess (host program; see README).
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A 16-block-wide column of the world: one array of 4096 block states per 16-block section (null
 * while the section is all air), the biome of each 4x4x4 cell, and the heightmaps that have been
 * primed, kept current as blocks are set.
 */
public abstract class ChunkAccess implements LightChunk, BiomeManager.NoiseBiomeSource {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    private final BlockState[][] sections;
    private final Holder<?>[] biomes;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heightAccessor) {
        this.chunkPos = pos;
        this.levelHeightAccessor = heightAccessor;
        this.sections = new BlockState[heightAccessor.m_151561_() - heightAccessor.m_151560_()][];
        this.biomes = new Holder<?>[sections.length * 4 * 16];
    }

    public ChunkPos m_7697_() {
        return chunkPos;
    }

    @Override
    public int m_141928_() {
        return levelHeightAccessor.m_141928_();
    }

    @Override
    public int m_141937_() {
        return levelHeightAccessor.m_141937_();
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | x & 15;
    }

    public BlockState getBlockState(int x, int y, int z) {
        int s = (y >> 4) - m_151560_();
        BlockState[] section = s >= 0 && s < sections.length ? sections[s] : null;
        BlockState state = section == null ? null : section[index(x, y, z)];
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return getBlockState(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /** Stores the state and updates the primed heightmaps; returns the previous state. */
    @Nullable
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        // Takes no isMoving flag and, unlike vanilla's LevelChunk, runs no onPlace, onRemove,
        // block entity or light update.
        int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        int s = (y >> 4) - m_151560_();
        if (s < 0 || s >= sections.length) return null;
        BlockState old = getBlockState(x, y, z);
        if (old == state) return null;
        if (sections[s] == null) sections[s] = new BlockState[4096];
        sections[s][index(x, y, z)] = state;
        for (Heightmap heightmap : heightmaps.values()) heightmap.update(x & 15, y, z & 15, state);
        return old;
    }

    /** The y of the highest block the heightmap counts at local (x, z), or one below the world. */
    public int m_5885_(Heightmap.Types type, int x, int z) {
        return heightmaps.get(type).getFirstAvailable(x & 15, z & 15) - 1;
    }

    public boolean m_187658_(Heightmap.Types type) {
        return heightmaps.containsKey(type);
    }

    private int biomeIndex(int quartX, int quartY, int quartZ) {
        int layers = biomes.length / 16;
        int layer = Math.max(0, Math.min(layers - 1, quartY - (m_141937_() >> 2)));
        return (layer * 4 + (quartZ & 3)) * 4 + (quartX & 3);
    }

    /** The biome of a quart cell, or null where none was set. */
    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public Holder<Biome> m_203495_(int quartX, int quartY, int quartZ) {
        return (Holder<Biome>) biomes[biomeIndex(quartX, quartY, quartZ)];
    }

    public void setBiome(int quartX, int quartY, int quartZ, Holder<Biome> biome) {
        biomes[biomeIndex(quartX, quartY, quartZ)] = biome;
    }
}
