// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.piston.PistonMovingBlockEntity (host program; see README).
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PistonMovingBlockEntity extends BlockEntity {
    /**
     * Vanilla fixes the piston type itself; here the caller passes the type.
     */
    public PistonMovingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
