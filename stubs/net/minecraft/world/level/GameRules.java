// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.GameRules (host program; see README).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

/** A level's game rules: one value per registered key, starting at the key's default. */
public class GameRules {
    private static final List<Key<?>> KEYS = new ArrayList<>();

    public static final Key<BooleanValue> f_46140_ = register("doDaylightCycle", () -> new BooleanValue(true));
    public static final Key<BooleanValue> f_46150_ = register("doWeatherCycle", () -> new BooleanValue(true));

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    public GameRules() {
        for (Key<?> key : KEYS) rules.put(key, key.factory.get());
    }

    /**
     * A duplicate id is not rejected here, whereas Minecraft's registration throws on a duplicate
     * game rule.
     */
    private static <T extends Value<T>> Key<T> register(String id, Supplier<T> factory) {
        Key<T> key = new Key<>(id, factory);
        KEYS.add(key);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T m_46170_(Key<T> key) {
        return (T) rules.get(key);
    }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Supplier<T> factory;

        Key(String id, Supplier<T> factory) {
            this.id = id;
            this.factory = factory;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public abstract static class Value<T extends Value<T>> {
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }

        /**
         * The server argument is ignored here, while Minecraft passes it to the rule's change
         * callback when it is not null.
         */
        public void m_46246_(boolean value, @Nullable MinecraftServer server) {
            this.value = value;
        }
    }
}
