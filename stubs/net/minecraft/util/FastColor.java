// Stand-in for Minecraft 1.20.1's net.minecraft.util.FastColor (host program; see README).
package net.minecraft.util;

public class FastColor {
    /** Colours packed as 0xAABBGGRR, the byte order of native images. */
    public static class ABGR32 {
        public static int m_266503_(int color) {
            return color >>> 24;
        }

        public static int m_266313_(int color) {
            return color & 0xFF;
        }

        public static int m_266446_(int color) {
            return color >> 8 & 0xFF;
        }

        public static int m_266247_(int color) {
            return color >> 16 & 0xFF;
        }
    }
}
