// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.FluidState (host program; see README).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FluidState {
    /**
     * Only the fluid is kept; Minecraft's state also carries properties.
     */
    private final Fluid fluid;

    public FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public Fluid getType() {
        return fluid;
    }

    public boolean m_76178_() {
        return fluid == Fluids.EMPTY;
    }

    public boolean m_205070_(TagKey<Fluid> tag) {
        return fluid.is(tag);
    }
}
