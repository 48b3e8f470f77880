/*
 * Runs the bench in mode t with screenshots on, through a client built on a temporary run
 * directory. It ticks until the bench quits on its own, then checks the saved world, the four
 * screenshots and where the player ends up.
 */
package dev.refine.refine.dev;

import static org.junit.jupiter.api.Assertions.*;

import dev.refine.Initializer;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RefineBenchTest {
    @TempDir Path run;

    @Test
    void walksItsPhasesOnTheTestWorldWritesTheShotsAndQuits() {
        // All three properties are set before Initializer.init and register.
        System.setProperty("refine.rundir", run.toString());
        System.setProperty("refine.bench", "t");
        System.setProperty("refine.bench.shots", "true");
        Initializer.init();
        Minecraft mc = new Minecraft(run.toFile(), 854, 480);
        mc.f_91066_.m_231984_().m_231514_(2);
        mc.m_91152_(null);
        RefineBench.register();

        // Title, world, settle (600 ticks), steady (200), rebuild and turn (idle renderer), fly (300).
        for (int i = 0; i < 1400 && mc.isRunning(); i++) mc.m_91398_();
        assertFalse(mc.isRunning());
        assertTrue(Files.exists(run.resolve("saves/refine_selftest/level.dat")));
        // Each file name joins refine_bench_, the mode t and the shot name.
        for (String shot : new String[]{"f3", "view", "fly_mid", "fly_end"}) {
            assertTrue(Files.exists(run.resolve("screenshots/refine_bench_t_" + shot + ".png")), shot);
        }
        // Back where the bench began: 20 blocks above the spawn.
        BlockPos spawn = mc.f_91073_.m_220360_();
        // X is compared with the block centre, spawn plus 0.5, within 0.01.
        assertEquals(spawn.m_123341_() + 0.5, mc.f_91074_.m_20185_(), 0.01);
        assertEquals(spawn.m_123342_() + 20, mc.f_91074_.m_20186_(), 0.01);
    }
}
