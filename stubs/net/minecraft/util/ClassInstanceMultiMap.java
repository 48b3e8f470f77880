// Stand-in for Minecraft 1.20.1's net.minecraft.util.ClassInstanceMultiMap (host program; see README).
package net.minecraft.util;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Instances of a base type, with a list per queried subtype kept current on add and remove. */
public class ClassInstanceMultiMap<T> extends AbstractCollection<T> {
    private final Map<Class<?>, List<T>> f_13527_ = new HashMap<>();
    private final Class<T> f_13528_;
    private final List<T> f_13529_ = new ArrayList<>();

    public ClassInstanceMultiMap(Class<T> baseClass) {
        this.f_13528_ = baseClass;
        this.f_13527_.put(baseClass, this.f_13529_);
    }

    @Override
    public boolean add(T value) {
        boolean added = false;
        for (Map.Entry<Class<?>, List<T>> entry : f_13527_.entrySet()) {
            if (entry.getKey().isInstance(value)) added |= entry.getValue().add(value);
        }
        return added;
    }

    @Override
    public boolean remove(Object value) {
        boolean removed = false;
        for (Map.Entry<Class<?>, List<T>> entry : f_13527_.entrySet()) {
            if (entry.getKey().isInstance(value)) removed |= entry.getValue().remove(value);
        }
        return removed;
    }

    /** The live, unmodifiable instances of {@code type}; the list is built on the first query. */
    @SuppressWarnings("unchecked")
    public <S> Collection<S> m_13533_(Class<S> type) {
        if (!f_13528_.isAssignableFrom(type)) throw new IllegalArgumentException("Don't know how to search for " + type);
        List<T> list = f_13527_.computeIfAbsent(type, t -> {
            List<T> matching = new ArrayList<>();
            for (T value : f_13529_) if (t.isInstance(value)) matching.add(value);
            return matching;
        });
        return (Collection<S>) Collections.unmodifiableCollection(list);
    }

    @Override
    public Iterator<T> iterator() {
        return f_13529_.isEmpty() ? Collections.emptyIterator() : Collections.unmodifiableList(f_13529_).iterator();
    }

    @Override
    public int size() {
        return f_13529_.size();
    }
}
