package dev.refine.config.option;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class OptionRulesTest {
    /**
     * The option reads and writes a one-element array, so getNewValue shows exactly what the
     * option last stored.
     */
    private static RangeOption range(String id, int min, int max, int step, int value) {
        int[] stored = {value};
        RangeOption option = new RangeOption(Component.m_237113_(id), min, max, step, v -> stored[0] = v, () -> stored[0]);
        option.id(id);
        return option;
    }

    @Test
    void theSliderSnapsToStepsAndSmartSitsOneStepBelowTheManualRange() {
        // Render scale: manual 50..100 by 5, Smart held as 45.
        RangeOption scale = range("renderScale", 45, 100, 5, 80);
        scale.smart("renderScale", 45);
        // The slider spans the manual range 50..100, not the Smart value 45: 50 + 0.44 × 50 = 72,
        // which lands on the step 70.
        scale.setValue(0.44f);
        assertEquals(70, scale.getNewValue());
        scale.setValue(0f);
        assertEquals(50, scale.getNewValue());
        // Stepping below the manual minimum holds at 50; Smart is reached only through
        // toggleSmart.
        scale.adjust(-3);
        assertEquals(50, scale.getNewValue());
        scale.toggleSmart();
        assertEquals(45, scale.getNewValue());
        assertEquals(0f, scale.getScaledValue());
        scale.adjust(1); // any step leaves Smart for the manual value it replaced
        assertEquals(50, scale.getNewValue());
        scale.setValue(1f);
        assertEquals(1f, scale.getScaledValue());

        // A top off the step grid is reached only at the far right; a dynamic top is followed.
        RangeOption odd = range("odd", 0, 10, 3, 0);
        // On 0..10 by 3, 0.99 gives 9.9, which falls back to the grid value 9.
        odd.setValue(0.99f);
        assertEquals(9, odd.getNewValue());
        odd.setValue(1f);
        assertEquals(10, odd.getNewValue());
        // The supplier is read on each adjust, so steps now stop at 6 instead of 10.
        odd.dynamicMax(() -> 6);
        odd.adjust(5);
        assertEquals(6, odd.getNewValue());
    }

    @Test
    void theHigherOfTwoMatchingPresetsIsNamedAndAnOptionOutsideThePresetsMatchesNone() {
        // Low and Medium agree on graphics and ao; the higher of two matches is named.
        assertEquals(Presets.MEDIUM, Presets.matching(List.of(range("graphics", 0, 1, 1, 0), range("ao", 0, 2, 1, 1))));
        RangeOption fov = range("fov", 30, 110, 1, 70);
        // Without an id, the option cannot be looked up in any preset.
        fov.id(null);
        assertEquals(-1, Presets.matching(List.of(fov)));
    }
}
