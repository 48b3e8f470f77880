// Stand-in for Minecraft 1.20.1's net.minecraft.util.CubicSampler (host program; see README).
package net.minecraft.util;

import net.minecraft.world.phys.Vec3;

/** Weighted average of a 6x6x6 grid of samples around a position, with the {0, 1, 4, 6, 4, 1, 0} kernel. */
public class CubicSampler {
    private static final double[] GAUSSIAN_SAMPLE_KERNEL = {0.0D, 1.0D, 4.0D, 6.0D, 4.0D, 1.0D, 0.0D};

    public static Vec3 m_130038_(Vec3 pos, Vec3Fetcher fetcher) {
        int x = Mth.m_14107_(pos.m_7096_());
        int y = Mth.m_14107_(pos.m_7098_());
        int z = Mth.m_14107_(pos.m_7094_());
        double dx = pos.m_7096_() - x;
        double dy = pos.m_7098_() - y;
        double dz = pos.m_7094_() - z;
        double total = 0.0D;
        double r = 0.0D, g = 0.0D, b = 0.0D;
        for (int i = 0; i < 6; i++) {
            double wx = Mth.m_14139_(dx, GAUSSIAN_SAMPLE_KERNEL[i + 1], GAUSSIAN_SAMPLE_KERNEL[i]);
            for (int j = 0; j < 6; j++) {
                double wy = Mth.m_14139_(dy, GAUSSIAN_SAMPLE_KERNEL[j + 1], GAUSSIAN_SAMPLE_KERNEL[j]);
                for (int k = 0; k < 6; k++) {
                    double w = wx * wy * Mth.m_14139_(dz, GAUSSIAN_SAMPLE_KERNEL[k + 1], GAUSSIAN_SAMPLE_KERNEL[k]);
                    total += w;
                    Vec3 v = fetcher.m_130041_(x + i - 2, y + j - 2, z + k - 2);
                    r += v.m_7096_() * w;
                    g += v.m_7098_() * w;
                    b += v.m_7094_() * w;
                }
            }
        }
        return new Vec3(r / total, g / total, b / total);
    }

    @FunctionalInterface
    public interface Vec3Fetcher {
        Vec3 m_130041_(int x, int y, int z);
    }
}
