// Stand-in for Minecraft 1.20.1's net.minecraft.tags.BiomeTags (host program; see README).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/**
 * This stub declares only seven biome tags, while Minecraft's BiomeTags declares many more.
 */
public final class BiomeTags {
    public static final TagKey<Biome> f_207603_ = create("is_deep_ocean");
    public static final TagKey<Biome> f_207604_ = create("is_ocean");
    public static final TagKey<Biome> f_207607_ = create("is_badlands");
    public static final TagKey<Biome> f_207609_ = create("is_taiga");
    public static final TagKey<Biome> f_207610_ = create("is_jungle");
    public static final TagKey<Biome> f_207611_ = create("is_forest");
    public static final TagKey<Biome> f_215816_ = create("is_savanna");

    private BiomeTags() {}

    private static TagKey<Biome> create(String name) {
        return TagKey.create(Registries.BIOME, new ResourceLocation(name));
    }
}
