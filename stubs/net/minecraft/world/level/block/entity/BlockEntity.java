// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BlockEntity (host program; see README).
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.CrashReportCategory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.extensions.IForgeBlockEntity;

public class BlockEntity implements IForgeBlockEntity {
    private final BlockEntityType<?> type;
    @Nullable
    protected Level level;
    protected final BlockPos worldPosition;
    private BlockState blockState;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos;
        this.blockState = state;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    @Nullable
    public Level m_58904_() {
        return level;
    }

    public BlockPos m_58899_() {
        return worldPosition;
    }

    public boolean m_58898_() {
        return level != null;
    }

    public BlockEntityType<?> m_58903_() {
        return type;
    }

    public BlockState m_58900_() {
        return blockState;
    }

    public void m_58886_(CrashReportCategory category) {
        // Vanilla's crash details also give the type's registry key, and add level details when a
        // level is set; this stub gives only the class name, the state and the position.
        category.setDetail("Name", getClass().getName());
        category.setDetail("Block", blockState);
        category.setDetail("Block location", worldPosition);
    }
}
