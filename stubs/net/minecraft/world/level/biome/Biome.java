// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.Biome (host program; see README).
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/** A biome's climate and colours, as given when it is made. */
public class Biome {
    private final float temperature;
    private final int fogColor;
    private final int waterColor;
    private final int skyColor;
    private final int grassColor;
    private final int foliageColor;

    public Biome(float temperature, int fogColor, int waterColor, int skyColor, int grassColor, int foliageColor) {
        this.temperature = temperature;
        this.fogColor = fogColor;
        this.waterColor = waterColor;
        this.skyColor = skyColor;
        this.grassColor = grassColor;
        this.foliageColor = foliageColor;
    }

    /** The temperature at a height: it drops by 0.05 per 40 blocks above y 80. */
    public float getTemperature(BlockPos pos) {
        // Vanilla also adds position noise to this drop; this stub does not.
        return pos.m_123342_() > 80 ? temperature - (pos.m_123342_() - 80) * 0.05F / 40.0F : temperature;
    }

    /** Cold enough that precipitation falls as snow. */
    public boolean m_198904_(BlockPos pos) {
        return getTemperature(pos) < 0.15F;
    }

    public int m_47539_() {
        return fogColor;
    }

    public int m_47560_() {
        return waterColor;
    }

    public int m_47463_() {
        return skyColor;
    }

    /**
     * x and z are ignored, unlike vanilla's swamp tint.
     */
    public int m_47464_(double x, double z) {
        return grassColor;
    }

    public int m_47542_() {
        return foliageColor;
    }
}
