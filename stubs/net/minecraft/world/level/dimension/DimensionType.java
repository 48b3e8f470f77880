// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.dimension.DimensionType (host program; see README).
package net.minecraft.world.level.dimension;

import java.util.OptionalLong;

/**
 * A dimension's fixed properties. {@code f_63856_} is whether it has a ceiling (the nether);
 * {@code fixedTime} is set where the sun never moves.
 */
public record DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean f_63856_, int minY, int height) {
    /** The sun's angle as a fraction of a day, 0.0 at noon. */
    public float timeOfDay(long dayTime) {
        double d = fraction(fixedTime.orElse(dayTime) / 24000.0D - 0.25D);
        double e = 0.5D - Math.cos(d * Math.PI) / 2.0D;
        return (float) (d * 2.0D + e) / 3.0F;
    }

    private static double fraction(double v) {
        return v - Math.floor(v);
    }
}
