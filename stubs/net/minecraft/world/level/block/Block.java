// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Block (host program; see README).
package net.minecraft.world.level.block;

import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public class Block {
    /** Every state of every registered block, in registration order. */
    public static final IdMapper<BlockState> f_49791_ = new IdMapper<>();

    static {
        // Like vanilla's bootstrap: the blocks exist before any block state is looked at.
        try {
            Class.forName("net.minecraft.world.level.block.Blocks", true, Block.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private final MapColor mapColor;
    private final boolean hasCollision;
    protected final StateDefinition stateDefinition;
    private BlockState defaultState;

    /**
     * Vanilla builds a block from a Properties object; this stub takes only a map colour and a
     * collision flag, and every other behaviour comes from fixed method bodies.
     */
    public Block(MapColor mapColor, boolean hasCollision) {
        this.mapColor = mapColor;
        this.hasCollision = hasCollision;
        StateDefinition.Builder builder = new StateDefinition.Builder(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create();
        this.defaultState = stateDefinition.any();
    }

    protected void createBlockStateDefinition(StateDefinition.Builder builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    public final BlockState m_49966_() {
        return defaultState;
    }

    public StateDefinition m_49965_() {
        return stateDefinition;
    }

    public boolean isAir() {
        return false;
    }

    public boolean hasCollision() {
        return hasCollision;
    }

    public MapColor defaultMapColor() {
        return mapColor;
    }

    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    public FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}";
    }
}
