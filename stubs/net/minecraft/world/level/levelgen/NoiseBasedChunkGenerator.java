// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator (host program; see README).
// A plain height-field generator in place of vanilla's 3D noise: the ground height comes from the
// router's continents and erosion (the climate sampler's seeded noise), read through a NoiseChunk,
// the surface from the biome, water fills up to sea level, and a few small trees stand in wooded
// biomes.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private static final int SEA_LEVEL = 63;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource) {
        super(biomeSource);
    }

    @Override
    public int m_6337_() {
        return SEA_LEVEL;
    }

    /** The y of the top solid block: low where continentalness is low, hills and peaks where high. */
    private static int groundY(int x, int z, NoiseChunk noise, LevelHeightAccessor level) {
        double c = noise.router.continents().compute(x, z);
        double hills = noise.router.erosion().compute(x, z) * (c < 0.0 ? 4.0 : 6.0 + 20.0 * c);
        double peaks = c > 0.35 ? (c - 0.35) * 400.0 : 0.0;
        // For example, continentalness 0.5 with erosion 0 gives 63 + floor(30 + 0 + 60) = 153,
        // before clamping to 16 below the top.
        int y = SEA_LEVEL + (int) Math.floor(c * 60.0 + hills + peaks);
        return Math.max(level.m_141937_(), Math.min(level.m_151558_() - 16, y));
    }

    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        int ground = groundY(x, z, new NoiseChunk(random), level);
        // Water counts for every type but OCEAN_FLOOR_WG: ground 50 gives 63, or 51 for the ocean
        // floor.
        return (type == Heightmap.Types.OCEAN_FLOOR_WG ? ground : Math.max(ground, SEA_LEVEL - 1)) + 1;
    }

    /** The column before surface and trees: deepslate below y 0, stone, then water to sea level. */
    @Override
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState random) {
        int ground = groundY(x, z, new NoiseChunk(random), level);
        BlockState[] column = new BlockState[level.m_141928_()];
        for (int i = 0; i < column.length; i++) {
            int y = level.m_141937_() + i;
            column[i] = (y <= ground ? (y < 0 ? Blocks.f_152550_ : Blocks.f_50069_)
                    : y < SEA_LEVEL ? Blocks.f_49990_ : Blocks.f_50016_).m_49966_();
        }
        return new NoiseColumn(level.m_141937_(), column);
    }

    @Override
    public void generate(ChunkAccess chunk, RandomState random) {
        Climate.Sampler sampler = random.m_224579_();
        NoiseChunk noise = new NoiseChunk(random);
        int bx = chunk.m_7697_().f_45578_ << 4, bz = chunk.m_7697_().f_45579_ << 4;
        // One biome per quart column, the same at every height.
        @SuppressWarnings("unchecked")
        Holder<Biome>[] biomes = new Holder[16];
        for (int i = 0; i < 16; i++) {
            int qx = (bx >> 2) + (i & 3), qz = (bz >> 2) + (i >> 2);
            biomes[i] = biomeSource.m_203407_(qx, 0, qz, sampler);
            for (int qy = chunk.m_141937_() >> 2; qy < chunk.m_151558_() >> 2; qy++) chunk.setBiome(qx, qy, qz, biomes[i]);
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int ground = groundY(bx + x, bz + z, noise, chunk);
                Holder<Biome> biome = biomes[(z >> 2) * 4 + (x >> 2)];
                Block top = Blocks.f_50440_, under = Blocks.f_50493_;
                if (biome.m_203565_(Biomes.f_48203_)) {
                    top = Blocks.f_49992_;
                    under = Blocks.f_50062_;
                } else if (ground < SEA_LEVEL - 1) {
                    top = under = ground >= SEA_LEVEL - 5 ? Blocks.f_49992_ : Blocks.f_49994_;
                } else if (biome.m_203565_(Biomes.f_186759_)) {
                    top = under = Blocks.f_50069_;
                } else if (biome.m_203565_(Biomes.f_186757_)) {
                    top = Blocks.f_50127_;
                    under = Blocks.f_50069_;
                }
                for (int y = chunk.m_141937_(); y <= Math.max(ground, SEA_LEVEL - 1); y++) {
                    Block block = y > ground ? Blocks.f_49990_ : y == ground ? top : y > ground - 4 ? under
                            : y < 0 ? Blocks.f_152550_ : Blocks.f_50069_;
                    chunk.setBlockState(pos.m_122178_(bx + x, y, bz + z), block.m_49966_());
                }
            }
        }
        // Trees follow only the biome of quart cell 5, at blocks 4 to 7 on both axes, for the
        // whole chunk.
        plantTrees(chunk, sampler.seed(), biomes[5], pos);
    }

    /** Up to two small trees per wooded chunk (one in some plains chunks), kept inside the chunk. */
    private static void plantTrees(ChunkAccess chunk, long seed, Holder<Biome> biome, BlockPos.MutableBlockPos pos) {
        long r = seed ^ chunk.m_7697_().f_45578_ * 0x9E3779B97F4A7C15L ^ chunk.m_7697_().f_45579_ * 0xC2B2AE3D27D4EB4FL;
        r = (r ^ r >>> 31) * 0xBF58476D1CE4E5B9L;
        r ^= r >>> 29;
        boolean wooded = biome.m_203565_(Biomes.FOREST) || biome.m_203565_(Biomes.f_48149_) || biome.m_203565_(Biomes.TAIGA);
        int count = wooded ? 2 : biome.m_203565_(Biomes.f_48202_) && (r & 3) == 0 ? 1 : 0;
        Block log = biome.m_203565_(Biomes.f_48149_) ? Blocks.f_50001_ : biome.m_203565_(Biomes.TAIGA) ? Blocks.f_50000_ : Blocks.f_49999_;
        Block leaves = log == Blocks.f_50001_ ? Blocks.f_50052_ : log == Blocks.f_50000_ ? Blocks.f_50051_ : Blocks.f_50050_;
        int bx = chunk.m_7697_().f_45578_ << 4, bz = chunk.m_7697_().f_45579_ << 4;
        for (int i = 0; i < count; i++) {
            int x = bx + 2 + (int) ((r >>> (8 + 16 * i)) & 0xFF) % 12, z = bz + 2 + (int) ((r >>> (16 + 16 * i)) & 0xFF) % 12;
            int ground = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x, z);
            if (chunk.getBlockState(x, ground, z).m_60734_() != Blocks.f_50440_) continue;
            for (int dy = 3; dy <= 6; dy++) {
                int radius = dy < 5 ? 2 : 1;
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        if (Math.abs(dx) == radius && Math.abs(dz) == radius && dy != 4) continue;
                        chunk.setBlockState(pos.m_122178_(x + dx, ground + dy, z + dz), leaves.m_49966_());
                    }
                }
            }
            // The trunk is placed after the leaves, so it replaces the leaf blocks at dy 3 to 5 on
            // the center column.
            for (int dy = 1; dy <= 5; dy++) chunk.setBlockState(pos.m_122178_(x, ground + dy, z), log.m_49966_());
        }
    }
}
