// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.LiquidBlock (host program; see README).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

/** A source block of a fluid; drawn by the fluid renderer, not as a model. */
public class LiquidBlock extends Block {
    private final Fluid fluid;

    public LiquidBlock(Fluid fluid, MapColor mapColor) {
        super(mapColor, false);
        this.fluid = fluid;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public FluidState getFluidState(BlockState state) {
        // Always the fluid's default state; vanilla's depends on level.
        return fluid.defaultFluidState();
    }
}
