/*
 * Builds approximate level-of-detail columns from the chunk generator's OCEAN_FLOOR_WG height and
 * the biome at the surface, without generating chunks. The main entry is sample. It reads ground
 * height through a per-thread LodHeightCache, then picks water, surface, plant and tree fields by
 * biome. The height source is baseHeight, which memoizes into a direct-mapped array shared across
 * threads, or verifiedBaseHeight when DevFlags.VERIFY_WORLDGEN is positive. weather is a later
 * pass over a packed tile array that turns steep grassy cells to stone. Every jitter comes from
 * the stateless hash, so it depends only on coordinates.
 */
package dev.refine.refine.lod;

import dev.refine.Initializer;
import dev.refine.refine.core.DensityMemoVisitor;
import dev.refine.refine.dev.DevFlags;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.FoliageColor;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowyDirtBlock;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Approximates LOD surface columns from the chunk generator's heights and biomes, without
 * generating chunks. Surfaces, plants and trees are stylized stand-ins picked per biome with a
 * deterministic hash jitter.
 */
final class LodGenerator {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState random;
    private final LevelHeightAccessor heights;
    private final BiomeSource biomes;
    private final Climate.Sampler sampler;
    /**
     * Ground below this level becomes water in sample; the biome is also sampled no lower than
     * this.
     */
    private final int sea;
    /**
     * Ground at or below this marks the column void.
     */
    private final int minY;

    /**
     * Each thread gets its own LodHeightCache, and every cache wraps the same height source chosen
     * in the constructor; sample and trees read ground heights only through it.
     */
    private final ThreadLocal<LodHeightCache> heightCache;

    /**
     * Palette ids resolved once; weather compares cell tops against these by value, so the tiles
     * it reads must have been written with the same palette.
     */
    final int grass;
    final int snowyGrass;
    final int dirt;
    final int coarseDirt;
    final int podzol;
    final int stone;
    final int sand;
    final int sandstone;
    final int redSand;
    final int redSandstone;
    final int snow;
    final int ice;
    final int gravel;
    final int mycelium;
    final int clay;
    final int mud;
    final int deepslate;
    final int oakLog;
    final int spruceLog;
    final int birchLog;
    final int jungleLog;
    final int darkOakLog;
    final int acaciaLog;
    final int mangroveLog;
    final int oakLeaves;
    final int spruceLeaves;
    final int birchLeaves;
    final int jungleLeaves;
    final int darkOakLeaves;
    final int acaciaLeaves;
    final int mangroveLeaves;
    final int azaleaLeaves;
    final int shortGrass;
    final int fern;
    final int seagrass;
    final int kelp;

    /**
     * Seven ids that the badlands-style branch of sample cycles through as height bands.
     */
    private final int[] terracotta;

    /**
     * The shared memo has 1 << SHARED_BITS = 65536 slots; SHARED_MASK must stay equal to that
     * count minus one for the index to stay in range.
     */
    private static final int SHARED_BITS = 16;
    private static final int SHARED_MASK = 65535;

    LodGenerator(ServerLevel level, LodPalette palette) {
        this.level = level;
        this.generator = level.m_7726_().m_8481_();
        this.random = level.m_7726_().m_214994_();
        this.heights = LevelHeightAccessor.m_186487_(level.m_141937_(), level.m_141928_());
        this.biomes = generator.m_62218_();
        this.sampler = random.m_224579_();
        this.sea = generator.m_6337_();
        this.minY = level.m_141937_();
        // The source is fixed here for the life of this object, so changing the flag later does
        // not switch between plain and verified heights.
        IntBinaryOperator source = DevFlags.VERIFY_WORLDGEN > 0 ? this::verifiedBaseHeight : this::baseHeight;
        this.heightCache = ThreadLocal.withInitial(() -> new LodHeightCache(source));

        grass = id(palette, Blocks.f_50440_);
        // The grass block state with the SnowyDirtBlock property set to true, so it gets a palette
        // id distinct from plain grass.
        snowyGrass = palette.id(Blocks.f_50440_.m_49966_().m_61124_(SnowyDirtBlock.f_56637_, true));
        dirt = id(palette, Blocks.f_50493_);
        coarseDirt = id(palette, Blocks.f_50546_);
        podzol = id(palette, Blocks.f_50599_);
        stone = id(palette, Blocks.f_50069_);
        sand = id(palette, Blocks.f_49992_);
        sandstone = id(palette, Blocks.f_50062_);
        redSand = id(palette, Blocks.f_49993_);
        redSandstone = id(palette, Blocks.f_50394_);
        snow = id(palette, Blocks.f_50127_);
        ice = id(palette, Blocks.f_50126_);
        gravel = id(palette, Blocks.f_49994_);
        mycelium = id(palette, Blocks.f_50195_);
        clay = id(palette, Blocks.f_50129_);
        mud = id(palette, Blocks.f_220864_);
        deepslate = id(palette, Blocks.f_152550_);
        oakLog = id(palette, Blocks.f_49999_);
        spruceLog = id(palette, Blocks.f_50000_);
        birchLog = id(palette, Blocks.f_50001_);
        jungleLog = id(palette, Blocks.f_50002_);
        darkOakLog = id(palette, Blocks.f_50004_);
        acaciaLog = id(palette, Blocks.f_50003_);
        mangroveLog = id(palette, Blocks.f_220832_);
        oakLeaves = id(palette, Blocks.f_50050_);
        spruceLeaves = id(palette, Blocks.f_50051_);
        birchLeaves = id(palette, Blocks.f_50052_);
        jungleLeaves = id(palette, Blocks.f_50053_);
        darkOakLeaves = id(palette, Blocks.f_50055_);
        acaciaLeaves = id(palette, Blocks.f_50054_);
        mangroveLeaves = id(palette, Blocks.f_220838_);
        azaleaLeaves = id(palette, Blocks.f_152470_);
        shortGrass = id(palette, Blocks.f_50034_);
        fern = id(palette, Blocks.f_50035_);
        seagrass = id(palette, Blocks.f_50037_);
        kelp = id(palette, Blocks.f_50576_);
        terracotta = new int[] {
                id(palette, Blocks.f_50352_), id(palette, Blocks.f_50288_),
                id(palette, Blocks.f_50291_), id(palette, Blocks.f_50287_),
                id(palette, Blocks.f_50301_), id(palette, Blocks.f_50299_),
                id(palette, Blocks.f_50295_)
        };
    }

    /**
     * Palette id of the block's state as given by m_49966_.
     */
    private static int id(LodPalette palette, Block block) {
        return palette.id(block.m_49966_());
    }

    /** The loaded chunk at the given position, if it exists and has a primed heightmap. */
    LevelChunk loadedChunk(int cx, int cz) {
        if (level == null) return null;
        LightChunk lc = level.m_7726_().m_6196_(cx, cz);
        LevelChunk chunk = null;
        // A full LevelChunk is used as is and an ImposterProtoChunk is unwrapped; any other chunk
        // kind yields null.
        if (lc instanceof LevelChunk full) chunk = full;
        else if (lc instanceof ImposterProtoChunk imposter) chunk = imposter.m_62768_();
        // Chunks whose MOTION_BLOCKING heightmap is not primed also give null, so callers only
        // ever see chunks they can read heights from.
        return chunk != null && chunk.m_187658_(Heightmap.Types.MOTION_BLOCKING) ? chunk : null;
    }

    /**
     * Direct-mapped memo of base heights, shared across threads. Each entry packs a marker bit,
     * 25 bits per axis and the signed 12-bit height; a colliding column simply overwrites the slot
     * and the tag rejects stale entries. Heights outside +-2047 bypass the store rather than wrap.
     */
    private final long[] sharedHeights = new long[1 << SHARED_BITS];

    /** Counters for the debug worldgen verification, shared by the worker threads (updated under this). */
    private volatile int verified;
    /**
     * Only touched inside synchronized (this) in verifiedBaseHeight.
     */
    private int mismatched;

    /**
     * Memoized height lookup; when verification is on, or a coordinate has magnitude 2^24 or more,
     * every call goes straight to the generator.
     */
    private int baseHeight(int x, int z) {
        if (DevFlags.VERIFY_WORLDGEN <= 0 && Math.abs(x) < (1 << 24) && Math.abs(z) < (1 << 24)) {
            // Tag layout: bit 63 as marker, x's low 25 bits at 37 to 61, z's at 12 to 36, and the
            // low 12 bits free for the height. The 2^24 bound keeps the 25-bit fields unambiguous,
            // so x = -1 (0x1FFFFFF) never collides with a positive x. The marker means an
            // untouched all-zero slot can never match.
            long tag = (1L << 63) | ((long) (x & 0x1FFFFFF) << 37) | ((long) (z & 0x1FFFFFF) << 12);
            // The slot index is mixed from the full 64-bit (x, z) key, so neighbouring columns
            // spread across the table.
            int idx = (int) HashCommon.mix(((long) x << 32) | (z & 0xFFFFFFFFL)) & SHARED_MASK;
            long entry = sharedHeights[idx];
            // A hit needs every bit above the low 12 to match. The shifts sign-extend the stored
            // height: -64 is stored as 0xFC0 and reads back as -64.
            if ((entry & ~0xFFFL) == tag) return (int) (entry << 52 >> 52);
            int h = generator.m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG, heights, random);
            // Only heights that fit 12 signed bits are stored; 2048 would read back as -2048.
            if (h >= -2048 && h <= 2047) sharedHeights[idx] = tag | (h & 0xFFFL);
            return h;
        }
        return generator.m_214096_(x, z, Heightmap.Types.OCEAN_FLOOR_WG, heights, random);
    }

    /**
     * Returns the normal height and, for up to VERIFY_WORLDGEN checks, recomputes it and the full
     * noise column with the density memo suspended, logging any difference.
     */
    private int verifiedBaseHeight(int x, int z) {
        int h = baseHeight(x, z);
        if (verified < DevFlags.VERIFY_WORLDGEN) {
            // Suspend the density memo so the reference height and column come from the
            // unwrapped density functions.
            DensityMemoVisitor.SUSPENDED.set(Boolean.TRUE);
            int vanilla;
            NoiseColumn vanillaColumn;
            try {
                vanilla = baseHeight(x, z);
                vanillaColumn = generator.m_214184_(x, z, heights, random);
            } finally {
                DensityMemoVisitor.SUSPENDED.set(Boolean.FALSE);
            }
            // Computed after the memo is re-enabled, so this column goes through the memoized
            // density path that is being checked.
            NoiseColumn column = generator.m_214184_(x, z, heights, random);
            boolean sameColumn = true;
            for (int y = heights.m_141937_(); y < heights.m_151558_(); y++) {
                // Every y from the accessor's lower bound up to, but not including, its upper
                // bound is compared.
                if (column.m_183556_(y) != vanillaColumn.m_183556_(y)) sameColumn = false;
            }
            synchronized (this) {
                verified++;
                if (vanilla != h || !sameColumn) {
                    mismatched++;
                    Initializer.LOGGER.warn("REFINE_VERIFY worldgen mismatch at {} {}: {} vs vanilla {}, same column {}",
                            x, z, h, vanilla, sameColumn);
                }
                // A summary is logged on the final check and after every 256th check, when the low
                // 8 bits of the count are zero.
                if (verified == DevFlags.VERIFY_WORLDGEN || (verified & 0xFF) == 0) {
                    Initializer.LOGGER.info("REFINE_VERIFY worldgen heights={} mismatches={}", verified, mismatched);
                }
            }
        }
        return h;
    }

    /**
     * Fills c for one column. pos is used as scratch and overwritten. spacing is the sample
     * footprint and gates plants and trunks, which only fine samples (spacing 1 or 2) show.
     */
    void sample(int x, int z, int spacing, BlockPos.MutableBlockPos pos, LodSample.Column c) {
        c.reset(LodSample.SRC_GEN);

        int ground = heightCache.get().height(x, z);
        // Void columns keep only isVoid and height minY; no biome is sampled.
        if (ground <= minY) {
            c.isVoid = true;
            c.height = minY;
            return;
        }

        // Underwater columns take their biome and coldness at the sea surface rather than at the
        // sea floor.
        int surfaceY = Math.max(ground, sea);
        Holder<Biome> holder = biomes.m_203407_(QuartPos.m_175400_(x), QuartPos.m_175400_(surfaceY),
                QuartPos.m_175400_(z), sampler);
        Biome biome = holder.m_203334_();
        boolean cold = biome.m_198904_(pos.m_122178_(x, surfaceY, z));

        c.height = ground;
        if (ground < sea) {
            int depth = sea - ground;
            // Cold shallow water reads as an ice sheet at sea level.
            if (cold && depth < 24) {
                c.height = sea;
                c.top = ice;
                c.under = c.deep = ice;
                c.underDepth = 1;
                return;
            }
            // The floor depends on depth: depth 5 gives sand, 10 gives gravel, 20 gives clay.
            c.top = depth < 7 ? sand : (depth < 18 ? gravel : clay);
            c.under = sand;
            c.underDepth = 3;
            c.deep = stone;
            c.waterDepth = depth;
            c.waterTint = biome.m_47560_();

            // Offset inputs keep this plant jitter independent of the hash(x, z) draws used
            // elsewhere for the same column.
            long h = hash(x * 13 + 5, z * 7 + 11);
            boolean warm = holder.m_203565_(Biomes.f_48166_);
            // Kelp takes 32 percent of eligible columns. Its height is 2 plus hash % max(1, depth
            // - 4): depth 6 gives 2 or 3, depth 20 gives 2 to 17.
            if (!cold && depth >= 6 && !warm && holder.m_203656_(BiomeTags.f_207603_) && h % 100 < 32) {
                c.plant = kelp;
                c.plantHeight = 2 + (int) ((h >>> 12) % Math.max(1, depth - 4));
            } else if (!cold && depth >= 2 && h % 100 < 70) {
                c.plant = seagrass;
                // One in four seagrass plants is two blocks tall.
                c.plantHeight = ((h >>> 24) & 3) == 0 ? 2 : 1;
            }
            return;
        }

        // Dry land: surface and subsurface blocks by biome.
        c.under = dirt;
        // Defaults shared by the land branches below: three layers of dirt over stone, unless a
        // branch overrides them.
        c.underDepth = 3;
        c.deep = stone;
        if (holder.m_203656_(BiomeTags.f_207607_)) {
            // Within six blocks above sea level this biome group shows red sand over red sandstone
            // instead of banded terracotta.
            if (ground < sea + 6) {
                c.top = redSand;
                c.under = redSandstone;
            } else {
                // Bands change every 3 blocks of height, and one bit hashed per 64-block region
                // shifts the whole pattern by a band. For example, ground 70 with bit 1 gives 24
                // mod 7 = band 3, with 4 under it and 5 deep. floorMod keeps negative heights in
                // range: ground -10 gives band 4.
                int band = Math.floorMod(ground / 3 + (int) (hash(x >> 6, z >> 6) & 1), terracotta.length);
                c.top = terracotta[band];
                c.under = terracotta[(band + 1) % terracotta.length];
                c.underDepth = 3;
                c.deep = terracotta[(band + 2) % terracotta.length];
            }
        } else if (holder.m_203656_(BiomeTags.f_207604_) || holder.m_203565_(Biomes.f_48203_)) {
            c.top = sand;
            c.under = sandstone;
            c.underDepth = 4;
            c.snow = cold;
        } else if (holder.m_203565_(Biomes.f_186759_) || holder.m_203565_(Biomes.f_186760_)) {
            // Stone top and stone under over stone deep: a bare rock column.
            c.top = c.under = stone;
        } else if (holder.m_203565_(Biomes.f_186766_)) {
            // About one column in four shows gravel.
            c.top = (hash(x, z) & 3) == 0 ? gravel : stone;
            c.under = stone;
        } else if (holder.m_203565_(Biomes.f_186757_) || holder.m_203565_(Biomes.f_186758_)
                || holder.m_203565_(Biomes.f_186756_)) {
            c.top = snow;
            c.under = snow;
            c.underDepth = 2;
        } else if (holder.m_203565_(Biomes.f_48215_)) {
            // Mycelium over the default dirt.
            c.top = mycelium;
        } else if (holder.m_203565_(Biomes.f_220595_)) {
            c.top = c.under = mud;
        } else {
            c.top = cold ? snowyGrass : grass;
            c.snow = cold;
            // Podzol and coarse dirt split these columns about evenly.
            if (holder.m_203565_(Biomes.f_186763_) || holder.m_203565_(Biomes.f_186764_)) {
                c.top = (hash(x, z) & 1) == 0 ? podzol : coarseDirt;
            }
            c.tint = biome.m_47464_(x, z);
            // Trees run before plants, so a column under a canopy never gets grass or ferns.
            trees(x, z, spacing, holder, biome, c);
            if (c.canopy == 0 && !cold && spacing <= 2) {
                // Ground-plant chance in percent: 40, 22 or 12 depending on the biome group.
                int chance = holder.m_203565_(Biomes.f_48202_) || holder.m_203565_(Biomes.f_186754_)
                        || holder.m_203656_(BiomeTags.f_215816_) ? 40
                        : (holder.m_203656_(BiomeTags.f_207611_) || holder.m_203656_(BiomeTags.f_207609_) ? 22 : 12);
                if (hash(x * 31 + 7, z * 17 + 3) % 100 < chance) {
                    c.plant = holder.m_203656_(BiomeTags.f_207609_) || holder.m_203656_(BiomeTags.f_207610_)
                            ? fern : shortGrass;
                    c.plantTint = c.tint;
                    c.plantHeight = 1;
                }
            }
        }
    }

    /**
     * Post-pass over freshly generated cells: dry grass, dirt or podzol tops next to a drop of at
     * least {@code 2 * s + 2} blocks turn to bare stone, losing their canopy and plants.
     */
    void weather(long[] d, IntArrayList generated, int s) {
        // Cells are stored row-major, so index idx is column i = idx % n of row j = idx / n. Each
        // cell takes LodSample.W longs, with the packed header word first.
        int n = LodTile.N;
        LodSample.Column c = new LodSample.Column();
        // Only cells listed in generated that still hold generated data are changed (a capture
        // may have filled one meanwhile). Their neighbours are read whether or not they were
        // generated in this pass.
        for (int k = 0; k < generated.size(); k++) {
            int idx = generated.getInt(k);
            long w0 = d[idx * LodSample.W];
            // Skips non-solid and water cells, and cells whose source is no longer generation.
            if (!LodSample.solid(w0) || LodSample.water(w0) || LodSample.src(w0) != LodSample.SRC_GEN) continue;
            int top = LodSample.top(w0);
            if (top != grass && top != snowyGrass && top != dirt && top != podzol && top != coarseDirt) continue;
            int h = LodSample.height(w0);
            int i = idx % n;
            int j = idx / n;
            int drop = 0;
            // Only neighbours inside this tile are compared, so edge cells test fewer sides. Only
            // heights are read and only tops change, so the visiting order cannot alter the
            // result.
            if (i > 0) drop = Math.max(drop, slope(h, d[(idx - 1) * LodSample.W]));
            if (i < n - 1) drop = Math.max(drop, slope(h, d[(idx + 1) * LodSample.W]));
            if (j > 0) drop = Math.max(drop, slope(h, d[(idx - n) * LodSample.W]));
            if (j < n - 1) drop = Math.max(drop, slope(h, d[(idx + n) * LodSample.W]));
            // The threshold grows with the step s: s = 1 needs a 4-block drop, s = 4 needs 10.
            if (drop >= 2 * s + 2) {
                // Reads the whole column and writes it back so that every field other than top,
                // under, canopy and plant survives. One scratch Column is reused for all cells.
                c.read(d, idx);
                c.top = c.under = stone;
                c.canopy = 0;
                c.plant = 0;
                c.write(d, idx);
            }
        }
    }

    /**
     * Only drops count: a higher neighbour, or one that is not solid, contributes 0.
     */
    private static int slope(int h, long n) {
        return LodSample.solid(n) ? Math.max(0, h - LodSample.height(n)) : 0;
    }

    /**
     * Stylized trees scattered on a jittered grid: samples near a tree get a canopy band, and
     * close samples holding the trunk also get a log column below the crown.
     */
    private void trees(int x, int z, int spacing, Holder<Biome> holder, Biome biome, LodSample.Column c) {
        // A density of 0 (most biomes, see treeDensity) means no trees at all.
        int density = treeDensity(holder);
        if (density <= 0) return;
        // Denser biomes use a finer jitter grid.
        int grid = density >= 80 ? 5 : density >= 60 ? 6 : density >= 30 ? 8 : 12;
        int gx = Math.floorDiv(x, grid);
        int gz = Math.floorDiv(z, grid);
        // Nearest tree among the surrounding grid cells, by Chebyshev distance.
        int best = Integer.MAX_VALUE;
        int cx = 0;
        int cz = 0;
        long bestHash = 0;
        // The footprint is clamped to 1 or 2 blocks, however coarse the spacing.
        int cellSpan = Math.max(1, Math.min(spacing, 2));
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                // A grid cell holds a tree when its hash falls under density percent. Bits from 8
                // up and from 20 up place the tree inside the cell.
                long h = hash(gx + dx, gz + dz);
                if ((int) (h % 100) < density) {
                    int tx = (gx + dx) * grid + (int) ((h >>> 8) % grid);
                    int tz = (gz + dz) * grid + (int) ((h >>> 20) % grid);
                    // Distance from the tree to this sample's cellSpan-wide footprint.
                    int ox = tx < x ? x - tx : (tx >= x + cellSpan ? tx - (x + cellSpan - 1) : 0);
                    int oz = tz < z ? z - tz : (tz >= z + cellSpan ? tz - (z + cellSpan - 1) : 0);
                    int d = Math.max(ox, oz);
                    // The strict comparison keeps the first tree found on ties, in dz-then-dx scan
                    // order. If no cell holds a tree, best stays at Integer.MAX_VALUE.
                    if (d < best) {
                        best = d;
                        cx = tx;
                        cz = tz;
                        bestHash = h;
                    }
                }
            }
        }
        // Crown radius: wider for jungle and dark forest. best == 0 means the tree stands
        // inside the footprint.
        int radius = holder.m_203656_(BiomeTags.f_207610_) || holder.m_203565_(Biomes.f_48151_) ? 3 : 2;
        // Offsets to the chosen tree, reused below for the corner and diagonal tests.
        int ox = cx < x ? x - cx : (cx >= x + cellSpan ? cx - (x + cellSpan - 1) : 0);
        int oz = cz < z ? z - cz : (cz >= z + cellSpan ? cz - (z + cellSpan - 1) : 0);
        // Out of reach, or on the crown's clipped corner.
        if (best > radius || (best == radius && ox == radius && oz == radius)) {
            // Coarse samples in dense forests may still show canopy by chance.
            if (spacing >= 8 && density >= 60 && hash(x, z) % 100 < density) {
                best = 0;
            } else {
                return;
            }
        }

        // Trunk height by biome, plus a hash jitter of 0-2.
        int trunk = holder.m_203656_(BiomeTags.f_207610_) ? 7
                : (holder.m_203656_(BiomeTags.f_207609_) ? 3
                : (holder.m_203565_(Biomes.f_48151_)
                        ? 3 : 2));
        // Bits from 32 up add 0 to 2 blocks to the trunk.
        trunk += (int) ((bestHash >>> 32) % 3);
        // The first tag is tested before the second here, the reverse of the trunk order, so a
        // biome carrying both gets 3 + jitter trunk and 7 crown.
        int thick = holder.m_203656_(BiomeTags.f_207609_) ? 7 : (holder.m_203656_(BiomeTags.f_207610_) ? 6 : 5);

        // A tree forced into the footprint without its trunk there stands on this sample's
        // ground; otherwise the ground at the trunk is used.
        boolean centre = best == 0 && cx >= x && cx < x + cellSpan && cz >= z && cz < z + cellSpan;
        int base = best == 0 && !centre ? c.height : heightCache.get().height(cx, cz);

        // Crown rim: the outer ring starts one block higher and loses two layers, diagonal
        // neighbours lose one.
        boolean ring = best == radius;
        // A ring sample loses 2 layers, an exact diagonal inside the ring loses 1, and every other
        // sample loses none.
        int crownDrop = ring ? 2 : (best > 0 && ox == best && oz == best ? 1 : 0);
        int crownBottom = base + trunk + (ring ? 1 : 0);
        // Example: base 64, trunk 4, thick 5. A sample one block off-axis gets a crown from 68 to
        // 73, while a ring sample gets 69 to 71. Math.max keeps at least 2 layers.
        int crownTop = base + trunk + Math.max(2, thick - crownDrop);
        // A crown that does not rise above this sample's ground, such as a tree rooted on much
        // lower land, leaves the column bare.
        if (crownTop <= c.height) return;

        c.canopy = leaves(holder);
        c.canopyTint = leafTint(holder, biome);
        c.canopyTop = crownTop - c.height;
        // The canopy extent is stored relative to this column's ground, and its thickness is
        // clipped at the ground.
        c.canopyThick = crownTop - Math.max(crownBottom, c.height);
        // Only the sample holding the trunk, at fine spacing, gets the log column as its plant,
        // running from ground to the crown bottom.
        if (centre && spacing <= 2 && crownBottom > c.height) {
            c.plant = log(holder);
            c.plantHeight = crownBottom - c.height;
        }
    }

    /**
     * Uses the same tests in the same order as log, so leaves and logs always pair as one species.
     */
    private int leaves(Holder<Biome> b) {
        if (b.m_203656_(BiomeTags.f_207609_) || b.m_203565_(Biomes.f_186755_)) return spruceLeaves;
        if (b.m_203565_(Biomes.f_48149_) || b.m_203565_(Biomes.f_186762_)) return birchLeaves;
        if (b.m_203656_(BiomeTags.f_207610_)) return jungleLeaves;
        if (b.m_203565_(Biomes.f_48151_)) return darkOakLeaves;
        if (b.m_203656_(BiomeTags.f_215816_)) return acaciaLeaves;
        if (b.m_203565_(Biomes.f_220595_)) return mangroveLeaves;
        return oakLeaves;
    }

    private int log(Holder<Biome> b) {
        if (b.m_203656_(BiomeTags.f_207609_) || b.m_203565_(Biomes.f_186755_)) return spruceLog;
        if (b.m_203565_(Biomes.f_48149_) || b.m_203565_(Biomes.f_186762_)) return birchLog;
        if (b.m_203656_(BiomeTags.f_207610_)) return jungleLog;
        if (b.m_203565_(Biomes.f_48151_)) return darkOakLog;
        if (b.m_203656_(BiomeTags.f_215816_)) return acaciaLog;
        if (b.m_203565_(Biomes.f_220595_)) return mangroveLog;
        return oakLog;
    }

    /**
     * Three biome groups get fixed FoliageColor values; all others use the biome's own value from
     * m_47542_.
     */
    private static int leafTint(Holder<Biome> holder, Biome biome) {
        if (holder.m_203656_(BiomeTags.f_207609_) || holder.m_203565_(Biomes.f_186755_)) return FoliageColor.m_46106_();
        if (holder.m_203565_(Biomes.f_48149_) || holder.m_203565_(Biomes.f_186762_)) return FoliageColor.m_46112_();
        if (holder.m_203565_(Biomes.f_220595_)) return FoliageColor.m_220346_();
        return biome.m_47542_();
    }

    /** Chance in percent that a grid cell holds a tree. */
    private static int treeDensity(Holder<Biome> b) {
        if (b.m_203565_(Biomes.f_48151_)) return 92;
        if (b.m_203656_(BiomeTags.f_207610_)) return 85;
        if (b.m_203565_(Biomes.f_220595_)) return 60;
        if (b.m_203656_(BiomeTags.f_207609_)) return 62;
        if (b.m_203656_(BiomeTags.f_207611_)) return 70;
        if (b.m_203565_(Biomes.f_48207_)) return 35;
        if (b.m_203656_(BiomeTags.f_215816_)) return 12;
        if (b.m_203565_(Biomes.f_48202_) || b.m_203565_(Biomes.f_186754_)) return 4;
        return 0;
    }

    /**
     * The result is masked to non-negative, which is what lets callers use h % 100 directly as a
     * percentage roll and h % grid as an offset.
     */
    private static long hash(int x, int z) {
        long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        return h & Long.MAX_VALUE;
    }
}
