// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.MapColor (host program; see README).
package net.minecraft.world.level.material;

/** A map colour, packed 0xRRGGBB. */
public class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor GRASS = new MapColor(0x7FB238);
    public static final MapColor SAND = new MapColor(0xF7E9A3);
    public static final MapColor ICE = new MapColor(0xA0A0FF);
    public static final MapColor PLANT = new MapColor(0x007C00);
    public static final MapColor SNOW = new MapColor(0xFFFFFF);
    public static final MapColor CLAY = new MapColor(0xA4A8B8);
    public static final MapColor DIRT = new MapColor(0x976D4D);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor WATER = new MapColor(0x4040FF);
    public static final MapColor WOOD = new MapColor(0x8F7748);
    public static final MapColor COLOR_ORANGE = new MapColor(0xD87F33);
    public static final MapColor COLOR_PURPLE = new MapColor(0x7F3FB2);
    public static final MapColor COLOR_BROWN = new MapColor(0x664C33);
    public static final MapColor COLOR_RED = new MapColor(0x993333);
    public static final MapColor PODZOL = new MapColor(0x815631);
    public static final MapColor TERRACOTTA_WHITE = new MapColor(0xD1B1A1);
    public static final MapColor TERRACOTTA_ORANGE = new MapColor(0x9F5224);
    public static final MapColor TERRACOTTA_YELLOW = new MapColor(0xBA8524);
    public static final MapColor TERRACOTTA_LIGHT_GRAY = new MapColor(0x876B62);
    public static final MapColor TERRACOTTA_CYAN = new MapColor(0x575C5C);
    public static final MapColor TERRACOTTA_BROWN = new MapColor(0x4C3223);
    public static final MapColor TERRACOTTA_RED = new MapColor(0x8E3C2E);
    public static final MapColor DEEPSLATE = new MapColor(0x646464);

    public final int f_283871_;

    /**
     * No id is passed here. Minecraft's MapColor also has an id and registers itself by it, and it
     * defines more colours than this stub.
     */
    private MapColor(int col) {
        this.f_283871_ = col;
    }
}
