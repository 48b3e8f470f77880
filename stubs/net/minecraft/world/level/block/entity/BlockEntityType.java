// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BlockEntityType (host program; see README).
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    private final Set<Block> validBlocks;

    /**
     * Unlike vanilla, no factory is taken, so a type cannot create its entities.
     */
    public BlockEntityType(Set<Block> validBlocks) {
        this.validBlocks = validBlocks;
    }

    public boolean m_155262_(BlockState state) {
        return validBlocks.contains(state.m_60734_());
    }
}
