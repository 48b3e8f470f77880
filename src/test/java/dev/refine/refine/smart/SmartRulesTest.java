package dev.refine.refine.smart;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SmartRulesTest {
    @Test
    void machineTablesRenderDistanceStepsAndTheGovernor() {
        // Render distance and its cap from threads, heap (MiB), VRAM (MiB) and a discrete GPU.
        assertEquals(16, SmartRules.renderDistance(12, 4000, 6144, true));
        assertEquals(12, SmartRules.renderDistance(8, 1800, 2048, false));
        // The same machine with no VRAM reported drops from 12 to 10.
        assertEquals(10, SmartRules.renderDistance(8, 1800, 0, false));
        assertEquals(8, SmartRules.renderDistance(2, 6000, 0, false));
        assertEquals(24, SmartRules.renderDistanceCap(8, 5000, 4096, true, 12));
        assertEquals(12, SmartRules.renderDistanceCap(16, 8000, 4096, false, 12));
        assertEquals(6, SmartRules.simulationDistance(2, 8));
        assertEquals(5, SmartRules.simulationDistance(12, 4));
        assertEquals(SmartRules.QUALITY_FPS, SmartRules.qualityFps(200));
        // With the flag on, the limit is halved: 144 becomes 72.
        assertEquals(72, SmartRules.frameLimit(144, true));

        // Adaptive render distance: out of range is clamped first; down (priority) and up by 4.
        assertEquals(24, SmartRules.renderDistanceStep(40, 12, 24, 8000, 0, false, 15000));
        assertEquals(12, SmartRules.renderDistanceStep(4, 12, 24, 0, 3000, true, 0));
        // The last argument must reach 15000 for a step up. At 14999 the distance holds.
        assertEquals(16, SmartRules.renderDistanceStep(12, 12, 24, 8000, 0, false, 15000));
        assertEquals(12, SmartRules.renderDistanceStep(12, 12, 24, 8000, 0, false, 14999));
        // A step down takes priority and moves by 4.
        assertEquals(20, SmartRules.renderDistanceStep(24, 12, 24, 8000, 3000, false, 15000));
        assertEquals(22, SmartRules.renderDistanceStep(26, 22, 30, 0, 0, true, 0));
        // A step down stops at the minimum: 24 - 4 = 20 becomes 22.
        assertEquals(22, SmartRules.renderDistanceStep(24, 22, 30, 0, 0, true, 0));

        // Governor: 3 s over 1.15 raises a step, steps are 5 s apart, 8 s under 0.80 lowers one;
        // a rise soon after a restore doubles the restore delay.
        SmartRules.Governor g = new SmartRules.Governor();
        List<Integer> levels = new ArrayList<>();
        // One update per second at load 1.3.
        for (long t = 0; t <= 12_000; t += 1000) levels.add(g.update(1.3, t));
        // The first rise comes at 3 s and the next 5 s later, at 8 s.
        assertEquals(List.of(0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2), levels);
        assertEquals(2, g.update(0.5, 13_000));
        // The load is under 0.80 from 13 s, so the restore comes 8 s later, at 21 s.
        assertEquals(1, g.update(0.5, 21_000));
        g.update(1.3, 22_000);
        // A rise soon after the restore doubles the restore delay from 8 s to 16 s.
        assertEquals(2, g.update(1.3, 26_000));
        assertEquals(16_000, g.restoreDelay());
        // 1.0 lies between the thresholds, so nothing changes.
        assertEquals(2, g.update(1.0, 27_000));
    }

    @Test
    void optionSnapshotsRestoreOnlyWhatTheyStillOwn() {
        // An array cell lets the lambdas read and write the option.
        Object[] option = {12};
        OptionSnapshot rd = new OptionSnapshot("renderDistance", () -> option[0], v -> option[0] = v);
        assertFalse(rd.restore());                        // nothing taken yet
        assertTrue(rd.apply(8));
        // Applying the value already held writes nothing.
        assertFalse(rd.apply(8));                         // same value: no write
        assertTrue(rd.restore());
        assertEquals(12, option[0]);

        // The player changes it while Smart holds it: the restore keeps the player's value.
        rd.apply(8);
        option[0] = 16;
        // The player's 16 no longer matches the applied 8, so restore leaves it alone.
        assertFalse(rd.restore());
        assertEquals(16, option[0]);

        // A change between two applies becomes the value to restore.
        rd.apply(8);
        option[0] = 10;
        // Finding 10 instead of its own 8, the second apply takes 10 as the value to restore.
        rd.apply(8);
        assertTrue(rd.restore());
        assertEquals(10, option[0]);

        // Observing a value does not own it: nothing is written back.
        rd.observe();
        assertFalse(rd.captured());
        option[0] = 4;
        assertFalse(rd.restore());
        assertEquals(4, option[0]);
    }
}
