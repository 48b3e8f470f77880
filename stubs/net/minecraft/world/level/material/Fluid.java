// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.Fluid (host program; see README).
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;

public class Fluid {
    private final Set<TagKey<Fluid>> tags;
    private final FluidState defaultState;

    public Fluid(Set<TagKey<Fluid>> tags) {
        this.tags = tags;
        this.defaultState = new FluidState(this);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    /**
     * Tags are fixed at construction here, unlike Minecraft's data-loaded tags.
     */
    public boolean is(TagKey<Fluid> tag) {
        return tags.contains(tag);
    }
}
