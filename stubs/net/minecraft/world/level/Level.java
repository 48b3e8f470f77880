// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Level (host program; see README).
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A dimension's world: blocks, heights and biomes are read from the chunks its chunk source holds.
 * Positions in chunks that are not loaded read as air at the bottom of the world.
 */
public abstract class Level implements BlockAndTintGetter, BiomeManager.NoiseBiomeSource {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.create(Registries.DIMENSION, new ResourceLocation("overworld"));

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final BiomeManager biomeManager;
    private long dayTime;
    private BlockPos sharedSpawn = BlockPos.f_121853_;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, long biomeZoomSeed) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.biomeManager = new BiomeManager(this, biomeZoomSeed);
    }

    public abstract ChunkSource m_7726_();

    /** The biome where no chunk is loaded: the level's own biome source decides. */
    public abstract Holder<Biome> m_203675_(int quartX, int quartY, int quartZ);

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public DimensionType m_6042_() {
        return dimensionType;
    }

    public BiomeManager m_7062_() {
        return biomeManager;
    }

    @Override
    public int m_141928_() {
        return dimensionType.height();
    }

    @Override
    public int m_141937_() {
        return dimensionType.minY();
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public float m_46942_(float partialTick) {
        return dimensionType.timeOfDay(dayTime);
    }

    public BlockPos m_220360_() {
        return sharedSpawn;
    }

    public void setDefaultSpawnPos(BlockPos pos) {
        this.sharedSpawn = pos;
    }

    @Nullable
    private ChunkAccess loadedChunk(int blockX, int blockZ) {
        return m_7726_().m_7587_(blockX >> 4, blockZ >> 4, ChunkStatus.f_62326_, false);
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        // An unloaded chunk reads as air in this stub; Minecraft's getBlockState loads the chunk,
        // and gives void air outside the build height.
        ChunkAccess chunk = loadedChunk(pos.m_123341_(), pos.m_123343_());
        return chunk == null ? Blocks.f_50016_.m_49966_() : chunk.m_8055_(pos);
    }

    /** The first free y above the heightmap's top block at (x, z). */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        // No branch for x or z beyond the world limits, where Minecraft's getHeight gives sea
        // level plus one.
        ChunkAccess chunk = loadedChunk(x, z);
        return chunk == null ? m_141937_() : chunk.m_5885_(type, x & 15, z & 15) + 1;
    }

    /**
     * Sky light is full above the top motion-blocking block and dark below it; block light comes
     * only from light-emitting blocks, and none of the stand-in blocks emit light.
     */
    public int m_45517_(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.BLOCK || !dimensionType.hasSkyLight()) return 0;
        return pos.m_123342_() >= m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_()) ? 15 : 0;
    }

    @Override
    public Holder<Biome> m_203495_(int quartX, int quartY, int quartZ) {
        ChunkAccess chunk = m_7726_().m_7587_(quartX >> 2, quartZ >> 2, ChunkStatus.f_62326_, false);
        Holder<Biome> biome = chunk != null ? chunk.m_203495_(quartX, quartY, quartZ) : null;
        return biome != null ? biome : m_203675_(quartX, quartY, quartZ);
    }
}
