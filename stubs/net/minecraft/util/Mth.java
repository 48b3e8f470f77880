// Stand-in for Minecraft 1.20.1's net.minecraft.util.Mth (host program; see README).
package net.minecraft.util;

public class Mth {
    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }

    public static float m_14089_(float value) {
        // This stub uses exact Math.cos, unlike Minecraft's table-based cos, which is coarser.
        return (float) Math.cos(value);
    }

    public static int m_14045_(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }
}
