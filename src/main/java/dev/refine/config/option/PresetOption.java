package dev.refine.config.option;

import dev.refine.config.gui.widget.OptionWidget;
import dev.refine.config.gui.widget.PresetOptionWidget;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** A picker that applies the quality presets to its bound options. It holds no value of its own and never counts as changed. */
public class PresetOption extends Option<Integer> {

    /**
     * Starts with no bound options, so current() finds no match and reports -1 until bind() is
     * called.
     */
    private Supplier<List<Option<?>>> options = List::of;

    public PresetOption() {
        // The option itself stores nothing: its apply callback ignores the value and its getter
        // always reports -1.
        super(Component.m_237115_("refine.options.preset"), value -> {}, () -> -1);
        // A negative index shows the Custom label; 0 to 3 index KEYS, so KEYS must keep the same
        // order as the preset constants.
        setTranslator(value -> Component.m_237115_(
                "refine.options.preset." + (value < 0 ? "custom" : Presets.KEYS[value])));
    }

    /** Binds the options this picker drives. Returns this picker. */
    public PresetOption bind(Supplier<List<Option<?>>> options) {
        this.options = options;
        return this;
    }

    /** Which preset every option currently matches, or -1. */
    public int current() {
        // Recomputed on every call from the bound options, so the label follows edits made to
        // those options directly.
        return Presets.matching(options.get());
    }

    /** Applies {@code preset}, then runs the change callback if one is set. */
    public void choose(int preset) {
        Presets.apply(preset, options.get());
        if (onChange != null) onChange.run();
    }

    @Override
    public Integer getNewValue() {
        return current();
    }

    @Override
    public Component getDisplayedValue() {
        return translator.apply(current());
    }

    /**
     * Never changed, so a save pass has nothing to write here; the bound options carry the real
     * changes.
     */
    @Override
    public boolean isChanged() {
        return false;
    }

    @Override
    public void apply() {
    }

    @Override
    public OptionWidget<?> createOptionWidget(int x, int y, int width, int height) {
        return new PresetOptionWidget(this, x, y, width, height, name);
    }
}
