// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.BlockGetter (host program; see README).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockGetter extends LevelHeightAccessor {
    BlockState m_8055_(BlockPos pos);
}
