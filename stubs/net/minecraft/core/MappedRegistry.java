// Stand-in for Minecraft 1.20.1's net.minecraft.core.MappedRegistry (host program; see README).
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry held in maps, in registration order. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public Holder.Reference<T> register(ResourceKey<T> key, T value) {
        Holder.Reference<T> holder = new Holder.Reference<>(key, value);
        // A name or value that is already registered is replaced here, while vanilla throws on
        // either duplicate.
        byLocation.put(key.m_135782_(), holder);
        byValue.put(value, holder);
        return holder;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public ResourceLocation m_7981_(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().m_135782_();
    }

    @Override
    public boolean m_7804_(ResourceLocation name) {
        return byLocation.containsKey(name);
    }

    @Override
    public T m_7745_(ResourceLocation name) {
        Holder.Reference<T> holder = name == null ? null : byLocation.get(name);
        return holder == null ? null : holder.m_203334_();
    }

    @Override
    public Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        Holder.Reference<T> holder = byLocation.get(key.m_135782_());
        if (holder == null) throw new IllegalStateException("Missing key in " + this.key + ": " + key);
        return holder;
    }

    @Override
    public Iterator<T> iterator() {
        // Iterates in the identity map's unspecified order, while vanilla iterates by id, which is
        // registration order.
        return byValue.keySet().iterator();
    }
}
