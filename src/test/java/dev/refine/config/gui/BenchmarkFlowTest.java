/*
 * Walks the preset benchmark through the settings UI. Starting it fails without a world. With a
 * world, the benchmark opens behind a confirm screen and a run switches to its own settings.
 * Escape cancels the run and restores the player's render distance, graphics mode and HUD flag,
 * keeping no result. A result screen's action then hands a preset back to a fresh settings screen
 * without applying any option.
 */
package dev.refine.config.gui;

import static org.junit.jupiter.api.Assertions.*;

import dev.refine.Initializer;
import dev.refine.config.option.Options;
import dev.refine.config.option.Presets;
import dev.refine.refine.bench.BenchResult;
import dev.refine.refine.bench.BenchRun;
import dev.refine.refine.bench.BenchStats;
import dev.refine.refine.bench.PresetBenchmark;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class BenchmarkFlowTest {
    @TempDir Path run;

    @Test
    void benchFromTheSettingsRestoresTheSettingsOnCancelAndHandsAPresetBack() {
        System.setProperty("refine.rundir", run.toString());
        // Naming only "low" limits the run to a single configuration, which config() later reports
        // as 1.
        System.setProperty("refine.bench.columns", "low");
        Initializer.init();
        Minecraft mc = new Minecraft(run.toFile(), 854, 480);
        // The player's own values, render distance 10 and fancy graphics, are the ones a cancelled
        // run must bring back.
        mc.f_91066_.m_231984_().m_231514_(10);
        mc.f_91066_.m_232060_().m_231514_(GraphicsStatus.FANCY);
        assertFalse(PresetBenchmark.start(2, screen -> true, done -> {}, () -> {})); // needs a world
        mc.m_231466_().m_233157_("bench", new LevelSettings("bench", GameType.CREATIVE, false, Difficulty.PEACEFUL,
                        true, new GameRules(), WorldDataConfiguration.f_244649_), new WorldOptions(1L, true, false),
                regs -> regs.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226437_).m_203334_().m_247748_());
        assertNotNull(mc.f_91074_);

        VOptionScreen settings = new VOptionScreen(Component.m_237115_("refine.options.title"), null);
        mc.m_91152_(settings);
        Options.preset.choose(Presets.HIGH);
        // The benchmark is reached through a confirm screen first; the Enter below accepts it.
        settings.openBenchmark();
        assertInstanceOf(OptionConfirmScreen.class, mc.f_91080_);
        mc.f_91080_.m_7933_(GLFW.GLFW_KEY_ENTER, 0, 0);
        assertInstanceOf(BenchmarkScreen.class, mc.f_91080_);

        mc.f_91080_.m_7933_(GLFW.GLFW_KEY_ENTER, 0, 0); // Start has the focus
        assertInstanceOf(BenchmarkRunScreen.class, mc.f_91080_);
        assertTrue(PresetBenchmark.running());
        assertEquals(1, PresetBenchmark.config()); // only "low", as named
        // While running, the configuration's settings replace the player's: render distance 8 and
        // fast graphics.
        assertEquals(8, mc.f_91066_.m_231984_().m_231551_());
        assertEquals(GraphicsStatus.FAST, mc.f_91066_.m_232060_().m_231551_());
        assertTrue(mc.f_91066_.f_92062_); // the measured frame has no HUD

        mc.f_91080_.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        assertFalse(PresetBenchmark.running());
        assertInstanceOf(BenchmarkScreen.class, mc.f_91080_);
        // After Escape every setting the run changed is back to its earlier value.
        assertEquals(10, mc.f_91066_.m_231984_().m_231551_());
        assertEquals(GraphicsStatus.FANCY, mc.f_91066_.m_232060_().m_231551_());
        assertFalse(mc.f_91066_.f_92062_);
        // A cancelled run leaves no result behind.
        assertNull(PresetBenchmark.last());

        // "Use High" on a result hands the preset to a fresh settings screen; nothing is applied yet.
        BenchResult result = new BenchResult(List.of(new BenchRun(0, BenchStats.EMPTY, -1, 100, 0, 0, 0, 10, 0,
                true, false, false, 16, true), new BenchRun(3, BenchStats.EMPTY, -1, 100, 0, 0, 0, 16, 0,
                true, false, false, 16, true)), "?", 854, 480, 60, 2, 1024, 2, 0, null);
        // The result screen is given a factory for the settings screen it returns to.
        mc.m_91152_(new BenchmarkResultScreen(result, () -> new VOptionScreen(Component.m_237115_("refine.options.title"), null)));
        for (int key : new int[]{GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_TAB, GLFW.GLFW_KEY_ENTER}) {
            // Right, Tab and Enter move to the Use High action and press it.
            mc.f_91080_.m_7933_(key, 0, 0);
        }
        assertInstanceOf(VOptionScreen.class, mc.f_91080_);
        // The preset is now chosen as pending, yet render distance is still the player's 10:
        // nothing has been applied.
        assertEquals(Presets.HIGH, Options.preset.current());
        assertEquals(10, mc.f_91066_.m_231984_().m_231551_());
    }
}
