package dev.refine.config.option;

import dev.refine.config.gui.widget.OptionWidget;
import dev.refine.config.gui.widget.RangeOptionWidget;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class RangeOption extends Option<Integer> {
    int min, max, step;
    private IntSupplier maxSupplier;

    /** Makes the top of the range follow {@code maxSupplier}, read each time it's needed. */
    public RangeOption dynamicMax(IntSupplier maxSupplier) {
        this.maxSupplier = maxSupplier;
        return this;
    }

    private int currentMax() {
        // Never below min, so a dynamic max that drops under min still leaves a range of at least
        // one value.
        return Math.max(min, maxSupplier == null ? max : maxSupplier.getAsInt());
    }

    public RangeOption(Component name, int min, int max, int step, Function<Integer, Component> labelGetter,
                       Consumer<Integer> apply, Supplier<Integer> get) {
        super(name, apply, get, labelGetter);
        this.min = min;
        this.max = max;
        this.step = step;

        // Checked against the constructor max only; a later dynamicMax is clamped in currentMax()
        // instead.
        if (max < min || step <= 0) {
            throw new IllegalArgumentException("Invalid option range");
        }
    }


    public RangeOption(Component name, int min, int max, int step, Consumer<Integer> apply, Supplier<Integer> get) {
        this(name, min, max, step, val -> Component.m_237113_(val + ""), apply, get);
    }

    @Override
    public OptionWidget<?> createOptionWidget(int x, int y, int width, int height) {
        return new RangeOptionWidget(this, x, y, width, height, this.name);
    }

    @Override
    public Component getName() {
        return this.name;
    }

    /** Lowest manual value. When the Smart value sits at min, the floor is lifted one step so a
        manual value can't land on it. */
    private int sliderMin() {
        // Example: min 2, step 2, Smart value 2 gives a manual floor of 4.
        return hasSmart() && smartValue() == min ? min + step : min;
    }

    // A manual level, or the leftmost notch while Smart.
    public float getScaledValue() {
        int hi = currentMax();
        int lo = sliderMin();
        float value = isSmart() ? lo : getNewValue();
        // The range collapses when the raised floor reaches the max; the slider then sits at the
        // left end.
        if (hi <= lo) return 0.0f;
        return Mth.m_14036_((value - lo) / (float)(hi - lo), 0.0f, 1.0f);
    }

    // Snapped manually to account for option min, step, and max
    public void setValue(float value) {
        int hi = currentMax();
        int lo = sliderMin();
        // A full slider jumps straight to the max even when max - lo is not a multiple of step.
        // Example: lo 0, hi 10, step 3 gives 10 at the far right but 9 just short of it.
        if (value >= 1.0f) {
            setNewValue(hi);
            return;
        }

        double scaledValue = Mth.m_14179_(Mth.m_14036_(value, 0.0f, 1.0f), lo, hi);
        // Rounds to the nearest step counted from lo, so reachable values are lo + k*step, plus
        // the max.
        int steps = (int)Math.round((scaledValue - lo) / step);
        int newVal = lo + steps * step;

        newVal = Mth.m_14045_(newVal, lo, hi);
        setNewValue(newVal);
    }


    public void adjust(int amount) {
        // While Smart, any step just leaves Smart.
        if (isSmart()) {
            toggleSmart();
            return;
        }
        // The long arithmetic keeps a large amount times step from overflowing int before the
        // clamp to the manual floor and current max.
        setNewValue((int) Math.max(sliderMin(), Math.min(currentMax(), this.newValue + (long) amount * this.step)));
    }
}
