package dev.refine.refine.core;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.refine.refine.dev.DevFlags;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.util.CubicSampler;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.phys.Vec3;

/**
 * Fog and sky color sampling on the render thread in place of vanilla's gaussian cubic sampling.
 *
 * <p>The biome colors of the 6x6x6 neighbourhood around the current cell are kept in a flat array
 * until the cell, the biome manager or the {@link BiomeQuartCache} generation changes, and are then
 * weighted with the {0, 1, 4, 6, 4, 1, 0} kernel.
 */
public final class BiomeColorSampler {

    public static final boolean DISABLED = DevFlags.LEGACY_ALLOC;

    private static final double[] KERNEL = {0, 1, 4, 6, 4, 1, 0};
    private static final BiomeColorSampler FOG = new BiomeColorSampler(true);
    private static final BiomeColorSampler SKY = new BiomeColorSampler(false);

    private final boolean fog;
    private final double[] rgb = new double[6 * 6 * 6 * 3];
    private BiomeManager manager;
    private int generation;
    private int cellX, cellY, cellZ;

    private BiomeColorSampler(boolean fog) {
        this.fog = fog;
    }

    public static Vec3 fog(Vec3 pos, CubicSampler.Vec3Fetcher vanilla, ClientLevel level, float partialTick) {
        // Off the render thread the shared per-instance state is never touched; vanilla sampling
        // is used instead.
        if (DISABLED || !RenderSystem.isOnRenderThread()) return CubicSampler.m_130038_(pos, vanilla);
        // Per-dimension fog brightness; unknown dimension effects fall back to vanilla sampling
        var effects = level.m_104583_().getClass();
        double mx, my, mz;
        if (effects == DimensionSpecialEffects.OverworldEffects.class) {
            final float sunAngle = level.m_46942_(partialTick);
            // The sun angle is a fraction of a day, so 6.2831855 turns it into radians; c is then
            // clamped to 0..1.
            float c = Mth.m_14036_(Mth.m_14089_(sunAngle * 6.2831855F) * 2.0F + 0.5F, 0.0F, 1.0F);
            // At c = 0 the red and green multipliers bottom out at 0.06 and blue at 0.09; at c = 1
            // all three reach 1.0.
            mx = my = 0.94F * c + 0.06F;
            mz = 0.91F * c + 0.09F;
        } else if (effects == DimensionSpecialEffects.NetherEffects.class) {
            mx = my = mz = 1.0F;
        } else if (effects == DimensionSpecialEffects.EndEffects.class) {
            mx = my = mz = 0.15F;
        } else {
            return CubicSampler.m_130038_(pos, vanilla);
        }
        // Only the overworld, nether and end effect classes reach this point, each with its own
        // per-channel multipliers.
        return FOG.sample(pos, level.m_7062_(), mx, my, mz);
    }

    public static Vec3 sky(Vec3 pos, CubicSampler.Vec3Fetcher vanilla, ClientLevel level) {
        if (DISABLED || !RenderSystem.isOnRenderThread()) return CubicSampler.m_130038_(pos, vanilla);
        return SKY.sample(pos, level.m_7062_(), 1.0D, 1.0D, 1.0D);
    }

    // A repeated call with the same position and multipliers returns the last result without recomputing.
    private double lastX = Double.NaN, lastY, lastZ;
    private double lastMx, lastMy, lastMz;
    private Vec3 last;

    private Vec3 sample(Vec3 pos, BiomeManager manager, double mx, double my, double mz) {
        int x = Mth.m_14107_(pos.m_7096_());
        int y = Mth.m_14107_(pos.m_7098_());
        int z = Mth.m_14107_(pos.m_7094_());
        // Any change of manager, cache generation or integer cell refills the neighbourhood, and
        // the cached result is dropped with it.
        if (manager != this.manager || this.generation != BiomeQuartCache.generation()
                || x != cellX || y != cellY || z != cellZ) {
            fill(manager, x, y, z);
            last = null;
        }
        // Exact double equality is used, so any movement inside the cell, however small,
        // recomputes the weighted average.
        if (last != null && pos.m_7096_() == lastX && pos.m_7098_() == lastY && pos.m_7094_() == lastZ
                && mx == lastMx && my == lastMy && mz == lastMz) return last;
        lastX = pos.m_7096_();
        lastY = pos.m_7098_();
        lastZ = pos.m_7094_();
        lastMx = mx;
        lastMy = my;
        lastMz = mz;
        return last = gaussian(pos, x, y, z, rgb, mx, my, mz);
    }

    private void fill(BiomeManager manager, int cx, int cy, int cz) {
        int i = 0;
        for (int sx = 0; sx < 6; sx++) {
            for (int sy = 0; sy < 6; sy++) {
                for (int sz = 0; sz < 6; sz++) {
                    // The neighbourhood spans cx-2 to cx+3 on each axis, six cells, in the
                    // x-slowest then y then z order that gaussian reads.
                    Biome biome = manager.m_204210_(cx - 2 + sx, cy - 2 + sy, cz - 2 + sz).m_203334_();
                    putRgb24(rgb, i, fog ? biome.m_47539_() : biome.m_47463_());
                    i += 3;
                }
            }
        }
        // State is recorded only after the whole array is filled, so an exception mid-fill leaves
        // the old key and forces a retry.
        this.manager = manager;
        this.generation = BiomeQuartCache.generation();
        cellX = cx;
        cellY = cy;
        cellZ = cz;
    }

    public static void putRgb24(double[] rgb, int i, int color) {
        // Packed 0xRRGGBB; each channel becomes 0..1, for example 255 gives 1.0 and 0 gives 0.0.
        rgb[i] = (color >> 16 & 255) / 255.0;
        rgb[i + 1] = (color >> 8 & 255) / 255.0;
        rgb[i + 2] = (color & 255) / 255.0;
    }

    /**
     * Kernel-weighted average of the 6x6x6 neighbourhood around cell (ix, iy, iz), x slowest, with the
     * red, green and blue channels scaled by {@code mx}, {@code my} and {@code mz}. Per-axis weights are
     * interpolated between neighbouring kernel entries by the position's offset within the cell.
     */
    public static Vec3 gaussian(Vec3 pos, int ix, int iy, int iz, double[] rgb, double mx, double my, double mz) {
        // Offsets within the cell are in [0, 1) because ix, iy and iz are the floors of the
        // position.
        double dx = pos.m_7096_() - ix, dy = pos.m_7098_() - iy, dz = pos.m_7094_() - iz;
        // Each z weight slides between adjacent kernel entries; at dz = 0 the weights are 1, 4, 6,
        // 4, 1, 0 and near dz = 1 they approach 0, 1, 4, 6, 4, 1.
        double rz0 = Mth.m_14139_(dz, KERNEL[1], KERNEL[0]), rz1 = Mth.m_14139_(dz, KERNEL[2], KERNEL[1]),
                rz2 = Mth.m_14139_(dz, KERNEL[3], KERNEL[2]), rz3 = Mth.m_14139_(dz, KERNEL[4], KERNEL[3]),
                rz4 = Mth.m_14139_(dz, KERNEL[5], KERNEL[4]), rz5 = Mth.m_14139_(dz, KERNEL[6], KERNEL[5]);
        double totalWeight = 0.0D, rsum = 0.0D, gsum = 0.0D, bsum = 0.0D;
        int i = 0;
        for (int sx = 0; sx < 6; sx++) {
            double ro = Mth.m_14139_(dx, KERNEL[sx + 1], KERNEL[sx]);
            for (int sy = 0; sy < 6; sy++) {
                double roy = ro * Mth.m_14139_(dy, KERNEL[sy + 1], KERNEL[sy]);
                for (int sz = 0; sz < 6; sz++) {
                    double s = roy * (switch (sz) {
                        case 0 -> rz0;
                        case 1 -> rz1;
                        case 2 -> rz2;
                        case 3 -> rz3;
                        case 4 -> rz4;
                        default -> rz5;
                    });
                    totalWeight += s;
                    rsum += rgb[i] * mx * s;
                    gsum += rgb[i + 1] * my * s;
                    bsum += rgb[i + 2] * mz * s;
                    i += 3;
                }
            }
        }
        // Every per-axis weight set sums to 16 for any offset, so the total is 4096 and never
        // zero.
        double inv = 1.0D / totalWeight;
        return new Vec3(rsum * inv, gsum * inv, bsum * inv);
    }
}
