/*
 * Wraps one option's getter and setter so a temporary value can be applied and later undone
 * without overwriting a change made elsewhere in between. track() records the current value as the
 * original, apply() writes a new value and remembers it as applied, and restore() writes the
 * original back only if the option still holds that applied value. observe() refreshes the
 * baseline only while nothing is captured, and forget() drops the capture without writing
 * anything.
 */
package dev.refine.refine.smart;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class OptionSnapshot {

    private final String id;
    private final Supplier<Object> getter;
    private final Consumer<Object> setter;

    private Object baseline;
    private boolean hasBaseline;

    /**
     * original is what restore() puts back; applied is the last value this snapshot wrote or
     * found, used to detect edits made from outside.
     */
    private Object original;
    private Object applied;
    private boolean captured;

    OptionSnapshot(String id, Supplier<Object> getter, Consumer<Object> setter) {
        this.id = Objects.requireNonNull(id, "id");
        this.getter = Objects.requireNonNull(getter, "getter");
        this.setter = Objects.requireNonNull(setter, "setter");
    }

    String id() {
        return this.id;
    }

    boolean captured() {
        return this.captured;
    }

    boolean hasBaseline() {
        return this.hasBaseline;
    }

    Object original() {
        return this.original;
    }

    Object applied() {
        return this.applied;
    }

    void observe() {
        if (this.captured) {
            return;
        }
        this.baseline = this.getter.get();
        this.hasBaseline = true;
    }

    void track() {
        if (this.captured) {
            return;
        }
        Object current = this.getter.get();
        this.baseline = current;
        this.hasBaseline = true;
        this.original = current;
        this.applied = current;
        this.captured = true;
    }

    boolean apply(Object value) {
        Object current = this.getter.get();
        if (!this.captured) {
            this.track();
        } else if (!Objects.equals(current, this.applied)) {
            this.original = current;
            this.baseline = current;
            this.hasBaseline = true;
        }
        this.applied = current;

        if (Objects.equals(current, value)) {
            return false;
        }

        this.setter.accept(value);
        this.applied = value;
        return true;
    }

    boolean restore() {
        if (!this.captured) {
            return false;
        }
        Object current = this.getter.get();
        boolean ours = Objects.equals(current, this.applied);

        this.captured = false;
        this.applied = null;

        // The option was changed elsewhere after our write, so that value is kept and only
        // recorded as the baseline.
        if (!ours) {
            this.baseline = current;
            this.hasBaseline = true;
            return false;
        }

        this.baseline = this.original;
        this.hasBaseline = true;

        if (Objects.equals(current, this.original)) {
            return false;
        }
        this.setter.accept(this.original);
        return true;
    }

    void forget() {
        this.captured = false;
        this.applied = null;
    }
}
