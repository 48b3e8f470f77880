// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Blocks (host program; see README).
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

/** The blocks the mod names (plus air and water), registered under their vanilla ids. */
public class Blocks {
    /**
     * Only these blocks are registered. Most have fewer properties than in vanilla: logs have no
     * axis, leaves no distance, persistence or waterlogging, and water no level. So they have
     * fewer states, and the ids the state mapper gives differ from vanilla's.
     */
    public static final Block f_50016_ = register("air", new AirBlock());
    public static final Block f_50069_ = register("stone", new Block(MapColor.STONE, true));
    public static final Block f_152550_ = register("deepslate", new Block(MapColor.DEEPSLATE, true));
    /**
     * Vanilla's grass block is its own class that spreads onto nearby dirt; here it is a plain
     * snowy dirt block that never spreads.
     */
    public static final Block f_50440_ = register("grass_block", new SnowyDirtBlock(MapColor.GRASS));
    public static final Block f_50493_ = register("dirt", new Block(MapColor.DIRT, true));
    public static final Block f_50546_ = register("coarse_dirt", new Block(MapColor.DIRT, true));
    public static final Block f_50599_ = register("podzol", new SnowyDirtBlock(MapColor.PODZOL));
    public static final Block f_50195_ = register("mycelium", new SnowyDirtBlock(MapColor.COLOR_PURPLE));
    public static final Block f_220864_ = register("mud", new Block(MapColor.TERRACOTTA_CYAN, true));
    public static final Block f_50129_ = register("clay", new Block(MapColor.CLAY, true));
    public static final Block f_49992_ = register("sand", new Block(MapColor.SAND, true));
    public static final Block f_50062_ = register("sandstone", new Block(MapColor.SAND, true));
    public static final Block f_49993_ = register("red_sand", new Block(MapColor.COLOR_ORANGE, true));
    public static final Block f_50394_ = register("red_sandstone", new Block(MapColor.COLOR_ORANGE, true));
    public static final Block f_49994_ = register("gravel", new Block(MapColor.STONE, true));
    public static final Block f_50127_ = register("snow_block", new Block(MapColor.SNOW, true));
    public static final Block f_50126_ = register("ice", new Block(MapColor.ICE, true));
    public static final Block f_49990_ = register("water", new LiquidBlock(Fluids.WATER, MapColor.WATER));
    public static final Block f_49999_ = register("oak_log", new RotatedPillarBlock(MapColor.WOOD));
    public static final Block f_50000_ = register("spruce_log", new RotatedPillarBlock(MapColor.PODZOL));
    public static final Block f_50001_ = register("birch_log", new RotatedPillarBlock(MapColor.SAND));
    public static final Block f_50002_ = register("jungle_log", new RotatedPillarBlock(MapColor.DIRT));
    public static final Block f_50003_ = register("acacia_log", new RotatedPillarBlock(MapColor.COLOR_ORANGE));
    public static final Block f_50004_ = register("dark_oak_log", new RotatedPillarBlock(MapColor.COLOR_BROWN));
    public static final Block f_220832_ = register("mangrove_log", new RotatedPillarBlock(MapColor.COLOR_RED));
    public static final Block f_50050_ = register("oak_leaves", new LeavesBlock());
    public static final Block f_50051_ = register("spruce_leaves", new LeavesBlock());
    public static final Block f_50052_ = register("birch_leaves", new LeavesBlock());
    public static final Block f_50053_ = register("jungle_leaves", new LeavesBlock());
    public static final Block f_50054_ = register("acacia_leaves", new LeavesBlock());
    public static final Block f_50055_ = register("dark_oak_leaves", new LeavesBlock());
    public static final Block f_220838_ = register("mangrove_leaves", new LeavesBlock());
    public static final Block f_152470_ = register("azalea_leaves", new LeavesBlock());
    public static final Block f_50034_ = register("grass", new Block(MapColor.PLANT, false));
    public static final Block f_50035_ = register("fern", new Block(MapColor.PLANT, false));
    public static final Block f_50037_ = register("seagrass", new Block(MapColor.WATER, false));
    public static final Block f_50576_ = register("kelp", new Block(MapColor.WATER, false));
    public static final Block f_50352_ = register("terracotta", new Block(MapColor.COLOR_ORANGE, true));
    public static final Block f_50287_ = register("white_terracotta", new Block(MapColor.TERRACOTTA_WHITE, true));
    public static final Block f_50288_ = register("orange_terracotta", new Block(MapColor.TERRACOTTA_ORANGE, true));
    public static final Block f_50291_ = register("yellow_terracotta", new Block(MapColor.TERRACOTTA_YELLOW, true));
    public static final Block f_50295_ = register("light_gray_terracotta", new Block(MapColor.TERRACOTTA_LIGHT_GRAY, true));
    public static final Block f_50299_ = register("brown_terracotta", new Block(MapColor.TERRACOTTA_BROWN, true));
    public static final Block f_50301_ = register("red_terracotta", new Block(MapColor.TERRACOTTA_RED, true));

    private static Block register(String name, Block block) {
        Registry.register(BuiltInRegistries.f_256975_, new ResourceLocation(name), block);
        for (BlockState state : block.m_49965_().getPossibleStates()) Block.f_49791_.add(state);
        return block;
    }
}
