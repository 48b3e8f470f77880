// Stand-in for Minecraft 1.20.1's net.minecraft.core.SectionPos (host program; see README).
package net.minecraft.core;

/** Section (16-block cube) coordinates packed into a long: x in 22 bits, z in 22 bits, y in 20 bits. */
public final class SectionPos {
    private SectionPos() {}

    public static int m_175552_(double block) {
        return (int) Math.floor(block) >> 4;
    }

    public static long m_123209_(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | (long) y & 0xFFFFFL | ((long) z & 0x3FFFFFL) << 20;
    }

    public static int m_123225_(long packed) {
        return (int) (packed << 44 >> 44);
    }

    public static int m_123230_(long packed) {
        return (int) (packed << 22 >> 42);
    }
}
