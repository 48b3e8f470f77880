// Stand-in for Minecraft 1.20.1's net.minecraft.core.Holder (host program; see README).
package net.minecraft.core;

import java.util.Collection;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T m_203334_();

    boolean m_203565_(ResourceKey<T> key);

    boolean m_203656_(TagKey<T> tag);

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    /** A bare value with no key and no tags. */
    record Direct<T>(T m_203334_) implements Holder<T> {
        @Override
        public boolean m_203565_(ResourceKey<T> key) {
            return false;
        }

        @Override
        public boolean m_203656_(TagKey<T> tag) {
            return false;
        }
    }

    /** A registered value: its key, and the tags bound to it. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private Set<TagKey<T>> tags = Set.of();

        /**
         * Key and value are given at construction here, while vanilla binds them afterwards and
         * throws when an unbound key or value is read.
         */
        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public boolean m_203565_(ResourceKey<T> key) {
            return this.key.equals(key);
        }

        @Override
        public boolean m_203656_(TagKey<T> tag) {
            return tags.contains(tag);
        }

        public void bindTags(Collection<TagKey<T>> tags) {
            this.tags = Set.copyOf(tags);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
