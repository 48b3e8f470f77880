// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.Fluids (host program; see README).
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.FluidTags;

public class Fluids {
    public static final Fluid EMPTY = new Fluid(Set.of());
    /**
     * Vanilla also defines lava and flowing fluids.
     */
    public static final Fluid WATER = new Fluid(Set.of(FluidTags.f_13131_));
}
