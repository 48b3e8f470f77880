/*
 * Runs CrossBenchHooks in a client that has created a world, left it and returned to the title
 * screen. It then ticks until the watched option leaves 2, and checks that the first known column
 * was applied over a neutral baseline.
 */
package dev.refine.xbench;

import static org.junit.jupiter.api.Assertions.*;

import dev.refine.Initializer;
import dev.refine.refine.dev.CrossBenchHooks;

import java.nio.file.Path;

import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CrossBenchTest {
    @TempDir Path run;

    @Test
    void loadsTheWorldAndAppliesTheFirstColumnOnTheNeutralBaseline() {
        System.setProperty("refine.rundir", run.toString());
        System.setProperty("xbench", "t");
        // The unknown bogus column is skipped, so low is the first column applied.
        System.setProperty("xbench.columns", "bogus,low,high"); // an unknown column is skipped
        Initializer.init();
        Minecraft mc = new Minecraft(run.toFile(), 854, 480);
        // Starts the watched option at 2, so the loop below stops as soon as a column changes it.
        mc.f_91066_.m_231984_().m_231514_(2);
        mc.m_231466_().m_233157_("refine_selftest", new LevelSettings("refine_selftest", GameType.CREATIVE, false,
                        Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_),
                new WorldOptions(1L, true, false),
                regs -> regs.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226437_).m_203334_().m_247748_());
        // Leaving the world and opening the title screen make the bench start from the title, as
        // its title wait expects.
        mc.m_91399_();
        mc.m_91152_(new TitleScreen());
        // Sets values the bench should overwrite or leave alone before the hooks register, so the
        // asserts can tell which one happened.
        mc.f_91066_.m_232121_().m_231514_(5);
        Initializer.CONFIG.lodEnabled = true;
        CrossBenchHooks.register();

        // Title wait (60 ticks), world, warm-up (200 ticks), then the first column sets its distance.
        for (int i = 0; i < 300 && mc.f_91066_.m_231984_().m_231551_() == 2; i++) mc.m_91398_();
        // A player exists, so a world loaded within the cap: 60 title ticks plus 200 warm-up ticks
        // leaves 40 of the 300 to spare.
        assertNotNull(mc.f_91074_);
        assertFalse(Initializer.CONFIG.lodEnabled); // the neutral baseline
        // Low's distance, set on top of the baseline.
        assertEquals(8, mc.f_91066_.m_231984_().m_231551_());
        assertEquals(GraphicsStatus.FAST, mc.f_91066_.m_232060_().m_231551_());
        assertEquals(0, mc.f_91066_.m_232119_().m_231551_()); // the column's mipmaps
        assertEquals(5, mc.f_91066_.m_232121_().m_231551_()); // biome blend is left alone
        assertTrue(mc.f_91066_.f_92062_);
    }
}
