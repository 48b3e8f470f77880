/*
 * Replaces the typed lookup on ClassInstanceMultiMap with a two-level cache in front of the
 * original filtering. A lookup first compares against the remembered last type by identity, then
 * checks an identity map of per-type views. Only on a miss does it validate the type, build or
 * reuse the filtered backing list, wrap it in an unmodifiable view and record it in both caches.
 * Views wrap the backing lists, so they show later changes to those lists.
 */
package dev.refine.mixin.refine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.ClassInstanceMultiMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Caches the typed view returned by {@link ClassInstanceMultiMap#m_13533_(Class)}.
 *
 * <p>Each type's unmodifiable view over its backing list is built once and kept,
 * with the most recent lookup remembered separately.
 */
@Mixin(ClassInstanceMultiMap.class)
public abstract class ClassInstanceMultiMapMixin<T> {

    @Shadow @Final private Map<Class<?>, List<T>> f_13527_;
    @Shadow @Final private Class<T> f_13528_;
    @Shadow @Final private List<T> f_13529_;

    @Unique private static boolean refine$cachedViews() {
        return true;
    }

    @Unique private Map<Class<?>, Collection<?>> refine$views;
    @Unique private Class<?> refine$lastType;
    @Unique private Collection<?> refine$lastView;

    @Overwrite
    public <S> Collection<S> m_13533_(Class<S> entityClass) {
        // Repeat of the last lookup is a single identity compare
        if (entityClass == this.refine$lastType) return (Collection<S>) this.refine$lastView;

        Map<Class<?>, Collection<?>> views = this.refine$views;
        Collection<?> view = views == null ? null : views.get(entityClass);
        if (view != null) {
            this.refine$lastType = entityClass;
            this.refine$lastView = view;
            return (Collection<S>) view;
        }

        // Only reached on a miss, so each type is validated once, and a type outside the base
        // class throws before anything is cached.
        if (!this.f_13528_.isAssignableFrom(entityClass)) {
            throw new IllegalArgumentException("Don't know how to search for " + entityClass);
        }
        // An existing backing list is reused; otherwise every stored instance is filtered with
        // isInstance and the new list goes into the map.
        List<T> list = this.f_13527_.get(entityClass);
        if (list == null) {
            list = new ArrayList<>();
            for (T instance : this.f_13529_) {
                if (entityClass.isInstance(instance)) list.add(instance);
            }
            this.f_13527_.put(entityClass, list);
        }

        view = Collections.unmodifiableCollection(list);
        if (views == null) this.refine$views = views = new IdentityHashMap<>(4);
        views.put(entityClass, view);

        this.refine$lastType = entityClass;
        this.refine$lastView = view;
        return (Collection<S>) view;
    }

}
