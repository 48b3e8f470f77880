// Stand-in for Minecraft 1.20.1's net.minecraft.core.Registry (host program; see README).
package net.minecraft.core;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    @Nullable
    ResourceLocation m_7981_(T value);

    boolean m_7804_(ResourceLocation name);

    @Nullable
    T m_7745_(@Nullable ResourceLocation name);

    Holder.Reference<T> m_246971_(ResourceKey<T> key);

    /**
     * Needs a MappedRegistry, while vanilla casts to WritableRegistry.
     */
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation name, T value) {
        ((MappedRegistry<V>) registry).register(ResourceKey.create(registry.key(), name), value);
        return value;
    }
}
