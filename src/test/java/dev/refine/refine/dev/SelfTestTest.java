package dev.refine.refine.dev;

import static org.junit.jupiter.api.Assertions.*;

import dev.refine.Initializer;
import dev.refine.refine.scale.RefineScale;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SelfTestTest {
    @TempDir Path run;

    @Test
    void createsTheTestWorldWalksEveryStepAndQuits() {
        System.setProperty("refine.rundir", run.toString());
        System.setProperty("refine.selftest", "true");
        Initializer.init();
        Minecraft mc = new Minecraft(run.toFile(), 854, 480);
        mc.f_91066_.m_231984_().m_231514_(2);
        mc.m_91152_(null);
        SelfTest.register();

        // 100 ticks to the title, 400 on the world, then 17 steps of 160 ticks.
        for (int i = 0; i < 3400 && mc.isRunning(); i++) mc.m_91398_();
        assertFalse(mc.isRunning());
        assertTrue(Files.exists(run.resolve("saves/refine_selftest/level.dat")));
        // The last step: full scale, a 60 FPS cap in the options and on the window.
        assertEquals(100, RefineScale.scalePercent);
        // The cap must be set both in the options and on the window.
        assertEquals(60, mc.f_91066_.m_232035_().m_231551_());
        assertEquals(60, mc.m_91268_().m_85434_());
    }
}
