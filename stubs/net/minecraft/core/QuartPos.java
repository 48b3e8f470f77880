// Stand-in for Minecraft 1.20.1's net.minecraft.core.QuartPos (host program; see README).
package net.minecraft.core;

/** Quarter-block (4-block cell) coordinates, the biome grid. */
public final class QuartPos {
    private QuartPos() {}

    public static int m_175400_(int block) {
        return block >> 2;
    }
}
