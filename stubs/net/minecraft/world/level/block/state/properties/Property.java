// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.Property (host program; see README).
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String m_61708_() {
        return name;
    }

    public abstract Collection<T> getPossibleValues();

    public abstract String m_6940_(T value);

    public abstract Optional<T> m_6215_(String value);

    /**
     * Gives just the name; Minecraft's also lists value class and values.
     */
    @Override
    public String toString() {
        return name;
    }
}
