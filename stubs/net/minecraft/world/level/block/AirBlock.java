// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.AirBlock (host program; see README).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

public class AirBlock extends Block {
    /**
     * Vanilla air takes a Properties object; here its colour and no collision are fixed.
     */
    public AirBlock() {
        super(MapColor.NONE, false);
    }

    @Override
    public boolean isAir() {
        return true;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }
}
