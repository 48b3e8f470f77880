// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.Biomes (host program; see README).
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of the biomes the mod names, and of those the stand-in generator places. */
public abstract class Biomes {
    /**
     * Only these keys exist in this stub, whereas vanilla's Biomes declares a key for every
     * overworld, nether and end biome; keys for any other biome must be made with
     * ResourceKey.create.
     */
    public static final ResourceKey<Biome> f_48166_ = register("warm_ocean");
    public static final ResourceKey<Biome> f_48203_ = register("desert");
    public static final ResourceKey<Biome> f_186759_ = register("stony_peaks");
    public static final ResourceKey<Biome> f_186760_ = register("stony_shore");
    public static final ResourceKey<Biome> f_186766_ = register("windswept_gravelly_hills");
    public static final ResourceKey<Biome> f_186756_ = register("snowy_slopes");
    public static final ResourceKey<Biome> f_186757_ = register("frozen_peaks");
    public static final ResourceKey<Biome> f_186758_ = register("jagged_peaks");
    public static final ResourceKey<Biome> f_48215_ = register("mushroom_fields");
    public static final ResourceKey<Biome> f_220595_ = register("mangrove_swamp");
    public static final ResourceKey<Biome> f_186763_ = register("old_growth_pine_taiga");
    public static final ResourceKey<Biome> f_186764_ = register("old_growth_spruce_taiga");
    public static final ResourceKey<Biome> f_48202_ = register("plains");
    public static final ResourceKey<Biome> f_186754_ = register("meadow");
    public static final ResourceKey<Biome> f_186755_ = register("grove");
    public static final ResourceKey<Biome> f_48149_ = register("birch_forest");
    public static final ResourceKey<Biome> f_186762_ = register("old_growth_birch_forest");
    public static final ResourceKey<Biome> f_48151_ = register("dark_forest");
    public static final ResourceKey<Biome> f_48207_ = register("swamp");
    public static final ResourceKey<Biome> OCEAN = register("ocean");
    public static final ResourceKey<Biome> DEEP_OCEAN = register("deep_ocean");
    public static final ResourceKey<Biome> FOREST = register("forest");
    public static final ResourceKey<Biome> TAIGA = register("taiga");

    private static ResourceKey<Biome> register(String name) {
        return ResourceKey.create(Registries.BIOME, new ResourceLocation(name));
    }
}
