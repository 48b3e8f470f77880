// Stand-in for Minecraft 1.20.1's net.minecraft.tags.FluidTags (host program; see README).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> f_13131_ = TagKey.create(Registries.FLUID, new ResourceLocation("water"));

    private FluidTags() {}
}
