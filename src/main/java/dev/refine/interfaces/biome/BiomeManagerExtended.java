/*
 * Reads a BiomeManager's zoom seed. of() casts directly, so a manager that does not implement this
 * interface fails.
 */
package dev.refine.interfaces.biome;

import net.minecraft.world.level.biome.BiomeManager;

public interface BiomeManagerExtended {

    long getBiomeZoomSeed();

    static BiomeManagerExtended of(BiomeManager biomeManager) {
        return ((BiomeManagerExtended) biomeManager);
    }
}
