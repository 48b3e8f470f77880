// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelHeightAccessor (host program; see README).
package net.minecraft.world.level;

/** The vertical extent of a level: its lowest block and its height in blocks. */
public interface LevelHeightAccessor {
    int m_141928_();

    int m_141937_();

    default int m_151558_() {
        return m_141937_() + m_141928_();
    }

    default int m_151560_() {
        return m_141937_() >> 4;
    }

    default int m_151561_() {
        return (m_151558_() - 1 >> 4) + 1;
    }

    static LevelHeightAccessor m_186487_(int minBuildHeight, int height) {
        return new LevelHeightAccessor() {
            @Override
            public int m_141928_() {
                return height;
            }

            @Override
            public int m_141937_() {
                return minBuildHeight;
            }
        };
    }
}
