package dev.refine.config.option;

import dev.refine.config.gui.widget.OptionWidget;
import dev.refine.refine.smart.Smart;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * One setting on the settings screen. Edits go to a pending value; {@link #apply()} hands it to
 * the setter and makes it the applied value, {@link #undo()} drops it.
 */
public abstract class Option<T> {
    protected final Component name;
    protected Component tooltip;
    protected Function<T, Component> translator;
    /** Run whenever the pending value changes. */
    protected Runnable onChange;

    private Consumer<T> setter;
    private Supplier<T> getter;
    private Runnable onApply;

    /** The value last read from or written to the setting. */
    protected T value;
    /** The value shown and edited, written out by apply(). */
    protected T newValue;

    /** Preset id, the key Presets looks values up under; null when no preset touches it. */
    private String id;
    /** Smart key in the config's smart set; null when the option has no Smart mode. */
    private String smartKey;
    private T smartValue;
    /** The manual value to return to when Smart is switched off. */
    private T manualValue;

    private BooleanSupplier enabled = () -> true;
    private Component note;

    public Option(Component name, Consumer<T> setter, Supplier<T> getter, Function<T, Component> translator) {
        this.name = name;
        this.setter = setter;
        this.getter = getter;
        this.translator = translator;
        // The live value is read once here. Pending and applied start equal, so a new option
        // counts as unchanged.
        this.value = getter.get();
        this.newValue = this.value;
    }

    public Option(Component name, Consumer<T> setter, Supplier<T> getter) {
        this(name, setter, getter, value -> Component.m_237113_(String.valueOf(value)));
    }

    public abstract OptionWidget<?> createOptionWidget(int x, int y, int width, int height);

    public Component getName() {
        return name;
    }

    public Component getTooltip() {
        return tooltip;
    }

    public Option<T> setTooltip(Component tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    public Option<T> setTranslator(Function<T, Component> translator) {
        this.translator = translator;
        return this;
    }

    public Option<T> setOnChange(Runnable onChange) {
        this.onChange = onChange;
        return this;
    }

    /** Adds an action run after the value has been applied. */
    public Option<T> onApply(Runnable action) {
        // Actions chain in the order they are added, and earlier ones run first.
        Runnable previous = onApply;
        onApply = previous == null ? action : () -> {
            previous.run();
            action.run();
        };
        return this;
    }

    public String id() {
        return id;
    }

    public Option<T> id(String id) {
        this.id = id;
        return this;
    }

    /**
     * Gives the option a Smart mode stored as {@code smartValue}: applying that value puts
     * {@code key} in the config's smart set instead of calling the setter, and the option reads
     * as {@code smartValue} while the key is set.
     */
    public Option<T> smart(String key, T smartValue) {
        // These are the plain setter and getter. The Smart wrappers below fall back to them for
        // manual values.
        Consumer<T> manualSetter = setter;
        Supplier<T> manualGetter = getter;
        this.smartKey = key;
        this.smartValue = smartValue;
        // Read through the plain getter, so an option that starts in Smart mode still has the
        // player's own value to return to.
        this.manualValue = manualGetter.get();
        this.setter = value -> {
            boolean on = Objects.equals(value, smartValue);
            Smart.set(key, on);
            // In Smart mode the manual setter is skipped, so the manual value underneath stays as
            // it was.
            if (!on) manualSetter.accept(value);
        };
        this.getter = () -> Smart.on(key) ? smartValue : manualGetter.get();
        // Re-read through the wrapped getter, so an option already in Smart mode starts showing
        // smartValue.
        this.value = getter.get();
        this.newValue = this.value;
        return this;
    }

    public boolean hasSmart() {
        return smartKey != null;
    }

    public T smartValue() {
        return smartValue;
    }

    /** Whether the pending value is Smart. */
    public boolean isSmart() {
        // Checks the pending value, not the applied one, so options that depend on it react before
        // apply.
        return hasSmart() && Objects.equals(newValue, smartValue);
    }

    /** Switches Smart on, or back to the manual value it replaced. */
    public void toggleSmart() {
        if (!hasSmart()) return;
        if (isSmart()) {
            setNewValue(manualValue);
        } else {
            // The manual choice is remembered before switching, so toggling twice restores it.
            manualValue = newValue;
            setNewValue(smartValue);
        }
    }

    /** Enabled only while {@code condition} holds; {@code note} tells why otherwise. */
    public Option<T> enabledWhen(BooleanSupplier condition, Component note) {
        this.enabled = condition;
        this.note = note;
        return this;
    }

    public boolean isEnabled() {
        return enabled.getAsBoolean();
    }

    /** Why the option is disabled; null while it is enabled. */
    public Component getNote() {
        return isEnabled() ? null : note;
    }

    public void setNewValue(T value) {
        this.newValue = value;
        if (onChange != null) onChange.run();
    }

    /** Sets a preset's value; presets only list Integer options. */
    @SuppressWarnings("unchecked")
    public void setPresetValue(Integer value) {
        // The cast is unchecked and is meant only for Integer options.
        setNewValue((T) value);
    }

    public T getNewValue() {
        return newValue;
    }

    public Component getDisplayedValue() {
        return translator.apply(newValue);
    }

    public boolean isChanged() {
        return !Objects.equals(newValue, value);
    }

    /** Writes the pending value; nothing happens when it equals the applied one. */
    public void apply() {
        // An unchanged option also skips its onApply actions.
        if (!isChanged()) return;
        setter.accept(newValue);
        // The applied value is set only after the setter returns. If the setter throws, the option
        // stays changed.
        value = newValue;
        if (onApply != null) onApply.run();
    }

    /** Drops the pending value. */
    public void undo() {
        // Goes through setNewValue, so onChange runs on undo as well.
        setNewValue(value);
    }
}
