package dev.refine.refine.lod;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.FoliageColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Snapshots the surface of a loaded chunk: 16 x 16 columns, index {@code z << 4 | x}, in
 * {@link LodSample}'s packing with source {@link LodSample#SRC_REAL}.
 *
 * <p>Each column is walked down from its motion-blocking height: snow or a plant on top, a leaf
 * crown with the trunk below it, water with the plants rooted in it, then the ground block and the
 * two materials beneath it.
 */
final class LodCapture {
    /** Longest run of the under material that is followed down. */
    private static final int MAX_UNDER = 31;

    private LodCapture() {}

    static long[] capture(LevelChunk chunk, LodPalette palette) {
        // W longs per column and 256 columns, written at index z << 4 | x.
        long[] d = new long[256 * LodSample.W];
        int bx = chunk.m_7697_().f_45578_ << 4, bz = chunk.m_7697_().f_45579_ << 4;
        int minY = chunk.m_141937_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        LodSample.Column c = new LodSample.Column();
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int i = lz << 4 | lx;
                // Each column starts from c.reset with the real source.
                if (column(chunk, palette, bx + lx, bz + lz, minY, pos, c.reset(LodSample.SRC_REAL))) {
                    c.write(d, i);
                } else {
                    // A column without ground is written as void at the chunk's minimum height.
                    LodSample.writeVoid(d, i, LodSample.SRC_REAL, minY);
                }
            }
        }
        return d;
    }

    /** Fills {@code c} for block column (x, z); false for a column without ground. */
    private static boolean column(LevelChunk chunk, LodPalette palette, int x, int z, int minY,
                                  BlockPos.MutableBlockPos pos, LodSample.Column c) {
        // The heightmap gives the highest block that blocks motion or holds a fluid.
        int y = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15);
        // A height below minY means there is nothing to stand on, so the column is void.
        if (y < minY) return false;
        // Whatever stands above it blocks nothing: a snow layer or a plant.
        BlockState above = state(chunk, pos, x, y + 1, z);
        // Only the snow flag is taken here. A plant above the ground is found later from c.height.
        c.snow = above.m_60734_() instanceof SnowLayerBlock;
        BlockState s = state(chunk, pos, x, y, z);

        BlockState leaves = null, trunk = null;
        int crownTop = 0, crownBottom = 0, trunkHeight = 0;
        if (s.m_60734_() instanceof LeavesBlock) {
            leaves = s;
            // crownTop is one above the highest leaf, as height is one above the ground.
            crownTop = y + 1;
            // Down through the crown, the trunk and the air and vines under it.
            for (; y >= minY; y--) {
                s = state(chunk, pos, x, y, z);
                Block b = s.m_60734_();
                if (b instanceof LeavesBlock) {
                    crownBottom = y;
                } else if (b instanceof RotatedPillarBlock) {
                    // The first log met from the top stands for the trunk.
                    if (trunk == null) trunk = s;
                    trunkHeight++;
                } else if (!s.m_60795_() && !(b instanceof VineBlock)) {
                    break;
                }
            }
            // The walk left the world without finding ground, so the column is void even with
            // leaves.
            if (y < minY) return false;
        }

        int plant = 0, plantHeight = 0;
        // Only water is followed down. Any other fluid's block becomes the ground itself.
        if (!s.m_60819_().m_76178_() && s.m_60819_().m_205070_(FluidTags.f_13131_)) {
            // Water down to the floor; waterlogged blocks rooted on the floor are its plants.
            int surface = y + 1;
            for (; y >= minY; y--) {
                s = state(chunk, pos, x, y, z);
                if (s.m_60819_().m_76178_()) break;
                // A plain water block drops the run found above it. What remains is the run
                // resting on the floor, with plantHeight counting its blocks.
                if (s.m_60734_() instanceof LiquidBlock) {
                    plant = 0;
                    plantHeight = 0;
                } else {
                    plant = palette.id(s);
                    plantHeight++;
                }
            }
            // Water reaching below the world has no floor, so the column is void.
            if (y < minY) return false;
            // For example, water at y 60 to 62 over ground at 59: surface 63, depth 63 - 60 = 3.
            c.waterDepth = surface - (y + 1);
        }

        // The ground.
        int ground = y;
        c.height = ground + 1;
        c.top = palette.id(s);
        BlockState under = state(chunk, pos, x, ground - 1, z);
        // Air or any fluid right below the ground counts as nothing solid.
        if (under.m_60795_() || !under.m_60819_().m_76178_()) {
            // Nothing solid below (ice over water, a floating block): the top goes all the way.
            c.under = c.deep = c.top;
            c.underDepth = 1;
        } else {
            int depth = 0;
            int yu = ground - 1;
            // The run compares states with ==, so the same block with other properties ends it. It
            // is capped at MAX_UNDER. For example, four dirt then stone gives underDepth 4 and
            // deep stone.
            while (depth < MAX_UNDER && yu >= minY && state(chunk, pos, x, yu, z) == under) {
                depth++;
                yu--;
            }
            // At the world's bottom deep repeats under. Air right below the run also gives deep =
            // under.
            BlockState deep = yu >= minY ? state(chunk, pos, x, yu, z) : under;
            c.under = palette.id(under);
            c.underDepth = depth;
            c.deep = deep.m_60795_() ? c.under : palette.id(deep);
        }

        Biome biome = chunk.m_203495_(QuartPos.m_175400_(x), QuartPos.m_175400_(c.height), QuartPos.m_175400_(z))
                .m_203334_();
        c.tint = biome.m_47464_(x, z);
        c.waterTint = biome.m_47560_();
        Level level = chunk.m_62953_();
        // Light is read one above the ground, and pos is left there. Without a level, blockLight
        // keeps the value reset gave it.
        if (level != null) c.blockLight = level.m_45517_(LightLayer.BLOCK, pos.m_122178_(x, c.height, z));

        if (leaves != null) {
            c.canopy = palette.id(leaves);
            // Canopy values are relative to c.height, and thickness counts only the part above the
            // ground. For example, leaves 70 to 74 over height 66: crownTop 75, canopyTop 9,
            // canopyThick 5.
            c.canopyTop = crownTop - c.height;
            c.canopyThick = crownTop - Math.max(crownBottom, c.height);
            c.canopyTint = leafTint(leaves.m_60734_(), biome);
            if (trunk != null) {
                // A trunk takes the place of any water plant found under the crown.
                plant = palette.id(trunk);
                plantHeight = trunkHeight;
            }
        }
        // Only on dry ground without a trunk or water plant.
        if (plant == 0 && c.waterDepth == 0) {
            // A plant on dry ground: the run of one block above it, e.g. both halves of tall grass.
            BlockState p = state(chunk, pos, x, c.height, z);
            Block b = p.m_60734_();
            if (!p.m_60795_() && !(b instanceof SnowLayerBlock) && !(b instanceof LeavesBlock)
                    && !(b instanceof RotatedPillarBlock) && !(b instanceof VineBlock)) {
                plant = palette.id(p);
                // Capped at 255 blocks.
                while (plantHeight < 255 && state(chunk, pos, x, c.height + plantHeight, z).m_60734_() == b) {
                    plantHeight++;
                }
            }
        }
        c.plant = plant;
        c.plantHeight = plantHeight;
        // plantTint always equals tint, whatever the plant is.
        c.plantTint = c.tint;
        return true;
    }

    private static BlockState state(LevelChunk chunk, BlockPos.MutableBlockPos pos, int x, int y, int z) {
        return chunk.m_8055_(pos.m_122178_(x, y, z));
    }

    /** Leaf colour as vanilla tints it: fixed for spruce, birch and mangrove, else the biome's. */
    private static int leafTint(Block leaves, Biome biome) {
        if (leaves == Blocks.f_50051_) return FoliageColor.m_46106_();
        if (leaves == Blocks.f_50052_) return FoliageColor.m_46112_();
        if (leaves == Blocks.f_220838_) return FoliageColor.m_220346_();
        return biome.m_47542_();
    }
}
