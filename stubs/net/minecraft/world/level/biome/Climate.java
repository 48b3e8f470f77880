// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.Climate (host program; see README).
package net.minecraft.world.level.biome;

public class Climate {
    /**
     * Samples the climate parameters biome sources choose by, and terrain shape reads: smooth
     * seeded noise in [-1, 1] per block column (continentalness over about a thousand blocks,
     * erosion as the hills' detail, temperature and humidity between).
     */
    public record Sampler(long seed) {
        /**
         * Plain 2D value noise here; vanilla's Sampler evaluates density functions at x, y, z.
         */
        public double continentalness(int x, int z) {
            return octaves(seed, x, z, 1024.0, 4);
        }

        public double erosion(int x, int z) {
            return octaves(seed + 1, x, z, 96.0, 3);
        }

        public double temperature(int x, int z) {
            return octaves(seed + 2, x, z, 768.0, 2);
        }

        public double humidity(int x, int z) {
            return octaves(seed + 3, x, z, 512.0, 2);
        }

        /** Value noise summed over octaves that halve in scale and in weight. */
        private static double octaves(long seed, int x, int z, double scale, int count) {
            double sum = 0.0, weight = 1.0, total = 0.0;
            for (int i = 0; i < count; i++, scale /= 2.0, weight /= 2.0) {
                sum += weight * noise(seed * 31 + i, x / scale, z / scale);
                total += weight;
            }
            return sum / total;
        }

        private static double noise(long seed, double x, double z) {
            int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
            double fx = smooth(x - x0), fz = smooth(z - z0);
            double a = lerp(fx, corner(seed, x0, z0), corner(seed, x0 + 1, z0));
            double b = lerp(fx, corner(seed, x0, z0 + 1), corner(seed, x0 + 1, z0 + 1));
            return lerp(fz, a, b);
        }

        private static double corner(long seed, int x, int z) {
            long h = seed ^ x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
            h = (h ^ h >>> 33) * 0xFF51AFD7ED558CCDL;
            h = (h ^ h >>> 33) * 0xC4CEB9FE1A85EC53L;
            return ((h ^ h >>> 33) >>> 11) * 0x1.0p-52 - 1.0;
        }

        private static double smooth(double t) {
            return t * t * (3.0 - 2.0 * t);
        }

        private static double lerp(double t, double a, double b) {
            return a + t * (b - a);
        }
    }
}
