package dev.refine.config.option;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class OptionRulesTest {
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
        scale.setValue(0.44f);
        assertEquals(70, scale.getNewValue());
        scale.setValue(0f);
        assertEquals(50, scale.getNewValue());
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
        odd.setValue(0.99f);
        assertEquals(9, odd.getNewValue());
        odd.setValue(1f);
        assertEquals(10, odd.getNewValue());
        odd.dynamicMax(() -> 6);
        odd.adjust(5);
        assertEquals(6, odd.getNewValue());
    }

    @Test
    void presetsSetTheirValuesAndThePickerNamesTheMatchingOneOrCustom() {
        RangeOption distance = range("renderDistance", 1, 32, 1, 12);
        distance.smart("renderDistance", 1);
        RangeOption graphics = range("graphics", 0, 1, 1, 1);
        // The preset id "ao" and the Smart key "ambientOcclusion" name the same option.
        RangeOption ao = range("ao", -1, 2, 1, 0);
        ao.smart("ambientOcclusion", -1);
        RangeOption fov = range("fov", 30, 110, 1, 70);
        fov.id(null);
        List<Option<?>> options = List.of(distance, graphics, ao, fov);
        PresetOption preset = new PresetOption().bind(() -> options);
        assertEquals(-1, preset.current());
        assertEquals("Custom", preset.getDisplayedValue().getString());

        preset.choose(Presets.HIGH);
        assertEquals(List.of(16, 1, 2, 70), options.stream().map(Option::getNewValue).toList());
        assertEquals(Presets.HIGH, preset.current());
        distance.setNewValue(15); // the pending value counts
        assertEquals(-1, preset.current());

        // Low and Medium agree on graphics and ao; the higher of two matches is named.
        assertEquals(Presets.MEDIUM, Presets.matching(List.of(range("graphics", 0, 1, 1, 0), range("ao", 0, 2, 1, 1))));
        assertEquals(-1, Presets.matching(List.of(fov)));

        // Smart switches on Smart where there is one and leaves the rest.
        preset.choose(Presets.SMART);
        assertTrue(distance.isSmart() && ao.isSmart());
        assertEquals(List.of(1, 70), List.of(graphics.getNewValue(), fov.getNewValue()));
        assertEquals(Presets.SMART, preset.current());
    }
}
