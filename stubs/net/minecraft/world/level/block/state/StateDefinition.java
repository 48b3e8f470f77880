// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.StateDefinition (host program; see README).
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** A block's properties and one state object per combination of their values. */
public class StateDefinition {
    private final Map<String, Property<?>> propertiesByName;
    private final List<BlockState> states;

    private StateDefinition(Block owner, Map<String, Property<?>> properties) {
        this.propertiesByName = Collections.unmodifiableMap(properties);
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        // Properties are combined in the order they were added, not sorted by name as in vanilla.
        // A block with several properties can therefore list its states, and return a default from
        // any(), in another order.
        for (Property<?> property : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(combo);
                    copy.put(property, value);
                    next.add(copy);
                }
            }
            combos = next;
        }
        Map<Map<Property<?>, Comparable<?>>, BlockState> byValues = new HashMap<>();
        List<BlockState> states = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> combo : combos) {
            BlockState state = new BlockState(owner, Collections.unmodifiableMap(combo));
            byValues.put(combo, state);
            states.add(state);
        }
        for (BlockState state : states) state.populateNeighbours(byValues);
        this.states = Collections.unmodifiableList(states);
    }

    @Nullable
    public Property<?> m_61081_(String name) {
        return propertiesByName.get(name);
    }

    public List<BlockState> getPossibleStates() {
        return states;
    }

    public BlockState any() {
        return states.get(0);
    }

    public static class Builder {
        private final Block owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(Block owner) {
            this.owner = owner;
        }

        public Builder add(Property<?>... properties) {
            // A repeated name silently replaces the earlier property, and names are not checked,
            // where vanilla's builder throws.
            for (Property<?> property : properties) this.properties.put(property.m_61708_(), property);
            return this;
        }

        public StateDefinition create() {
            return new StateDefinition(owner, properties);
        }
    }
}
