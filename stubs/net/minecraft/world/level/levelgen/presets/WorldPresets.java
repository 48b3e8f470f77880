// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.presets.WorldPresets (host program; see README).
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class WorldPresets {
    /**
     * Vanilla defines more presets.
     */
    public static final ResourceKey<WorldPreset> f_226437_ = ResourceKey.create(Registries.f_256729_, new ResourceLocation("normal"));
}
