// Stand-in for Minecraft 1.20.1's net.minecraft.util.RandomSource (host program; see README).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource m_216335_(long seed) {
        return new JavaRandom(seed);
    }

    void m_188584_(long seed);

    /** A seeded {@link Random}. */
    final class JavaRandom implements RandomSource {
        private final Random random;

        JavaRandom(long seed) {
            this.random = new Random(seed);
        }

        @Override
        public void m_188584_(long seed) {
            random.setSeed(seed);
        }
    }
}
