// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockState (host program; see README).
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

/** One combination of a block's property values; each combination is a single shared instance. */
public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    private final Map<Property<?>, Map<Comparable<?>, BlockState>> neighbours = new HashMap<>();

    BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    void populateNeighbours(Map<Map<Property<?>, Comparable<?>>, BlockState> byValues) {
        for (Property<?> property : values.keySet()) {
            Map<Comparable<?>, BlockState> byValue = new HashMap<>();
            for (Comparable<?> value : property.getPossibleValues()) {
                Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
                changed.put(property, value);
                byValue.put(value, byValues.get(changed));
            }
            neighbours.put(property, byValue);
        }
    }

    public Block m_60734_() {
        return owner;
    }

    public boolean m_60795_() {
        return owner.isAir();
    }

    public RenderShape m_60799_() {
        return owner.getRenderShape(this);
    }

    public FluidState m_60819_() {
        return owner.getFluidState(this);
    }

    /** Whether entities collide with it; heightmaps that stop at solid blocks use this. */
    public boolean blocksMotion() {
        return owner.hasCollision();
    }

    /**
     * The block's single colour is given for every state, while vanilla works out the colour per
     * state, so a vanilla log's colour can depend on its axis.
     */
    public MapColor m_284242_(BlockGetter level, BlockPos pos) {
        return owner.defaultMapColor();
    }

    public Map<Property<?>, Comparable<?>> m_61148_() {
        return values;
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        Map<Comparable<?>, BlockState> byValue = neighbours.get(property);
        if (byValue == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        BlockState state = byValue.get(value);
        if (state == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        return state;
    }

    @Override
    public String toString() {
        // Vanilla writes values as name=value inside square brackets; this uses the map's own
        // form, in braces.
        return owner + (values.isEmpty() ? "" : values.toString());
    }
}
