// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.FoliageColor (host program; see README).
package net.minecraft.world.level;

/** The fixed leaf colours of the trees whose leaves ignore the biome. */
public class FoliageColor {
    public static int m_46106_() {
        return 0x619961;
    }

    public static int m_46112_() {
        return 0x80A755;
    }

    public static int m_220346_() {
        return 0x92C648;
    }
}
