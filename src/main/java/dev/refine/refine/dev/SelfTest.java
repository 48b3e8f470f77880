package dev.refine.refine.dev;

import dev.refine.Initializer;
import dev.refine.refine.core.GpuFrameTimer;
import dev.refine.refine.framegen.FrameGen;
import dev.refine.refine.scale.RefineScale;
import dev.refine.refine.sync.FramePacer;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * Dev automation, armed with {@code -Drefine.selftest=true}: opens or creates the test world, parks the
 * camera at a fixed view, walks a sweep of scale / sharpening / dynamic-resolution / frame-cap / pacing /
 * temporal-upscale / frame-generation combinations, and logs one {@code REFINE_SELFTEST result} line per
 * step with the displayed fps, frame-time statistics and GPU time. Quits the game when the sweep is done.
 */
public final class SelfTest {

    /**
     * A '+' in the property becomes a space, so world names with spaces can be passed.
     */
    private static final String WORLD = System.getProperty("refine.bench.world", "refine_selftest").replace('+', ' ');

    // {Scale, Sharpen, DynamicRes, MaxFPS, FramePacing, TemporalUpscale, FrameGen}
    private static final int[][] STEPS = {
            {100, 0, 0, 260, 1, 0, 0},
            {100, 60, 0, 260, 1, 0, 0},
            {75, 0, 0, 260, 1, 0, 0},
            {75, 60, 0, 260, 1, 0, 0},
            {50, 0, 0, 260, 1, 0, 0},
            {50, 100, 0, 260, 1, 0, 0},
            {50, 60, 1, 260, 1, 0, 0},
            {100, 0, 0, 60, 0, 0, 0},
            {100, 0, 0, 60, 1, 0, 0},
            {100, 0, 0, 144, 0, 0, 0},
            {100, 0, 0, 144, 1, 0, 0},
            {100, 0, 0, 260, 1, 1, 0},
            {67, 30, 0, 260, 1, 1, 0},
            {50, 30, 0, 260, 1, 1, 0},
            {100, 0, 0, 260, 1, 0, 1},
            {67, 30, 0, 260, 1, 1, 1},
            {100, 0, 0, 60, 1, 0, 1}
    };

    private static int ticks;
    private static int step = -1;
    private static int stepTicks;
    private static boolean opening;
    private static boolean measuring;
    private static double fpsSum;
    private static double gpuSum;
    private static int samples;
    private static int gpuSamples;
    // Frame intervals of the current measured window; allocated once and reused each step.
    private static final long[] frameNs = new long[20000];
    private static int frames;
    private static long lastFrame;
    private static double camX, camY, camZ;

    private SelfTest() { }

    public static void register() {
        if (!Boolean.getBoolean("refine.selftest")) {
            return;
        }
        Initializer.LOGGER.info("REFINE_SELFTEST armed");
        MinecraftForge.EVENT_BUS.addListener(SelfTest::onTick);
        MinecraftForge.EVENT_BUS.addListener(SelfTest::onFrame);
    }

    // Runs every frame: records the interval since the previous frame while a step is measuring.
    private static void onFrame(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.START) return;
        long now = System.nanoTime();
        // The first frame after lastFrame is zero has no interval to store.
        if (measuring && lastFrame != 0 && frames < frameNs.length) frameNs[frames++] = now - lastFrame;
        lastFrame = now;
    }

    private static void onTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ticks++;
        if (mc.f_91073_ == null) {
            // No world yet: after 100 ticks with no overlay, move to the title screen, then open the test world once.
            if (!opening && mc.m_91265_() == null && ticks > 100) {
                if (!(mc.f_91080_ instanceof TitleScreen)) {
                    // The game's options are changed and saved before moving to the title screen.
                    mc.f_91066_.f_263744_ = false;
                    mc.f_91066_.m_92169_();
                    mc.m_91152_(new TitleScreen());
                } else {
                    opening = true;
                    open(mc);
                }
            }
            return;
        }
        if (mc.f_91074_ == null) {
            // World loaded, player not spawned yet: wait.
            return;
        }
        if (step < 0) {
            // Spawned: at tick 40 make the player fly and park the camera above the spawn point;
            // the sweep starts at tick 400.
            stepTicks++;
            if (stepTicks == 40) {
                mc.f_91066_.f_92126_ = false;
                mc.f_91074_.m_150110_().f_35935_ = true;
                mc.f_91074_.m_6885_();
                camX = Math.floor(mc.f_91074_.m_20185_()) + 0.5;
                camY = Math.floor(mc.f_91074_.m_20186_()) + 12;
                camZ = Math.floor(mc.f_91074_.m_20189_()) + 0.5;
                park(mc);
            }
            if (stepTicks < 400) {
                return;
            }
            // Fixed display settings for the whole sweep.
            mc.f_91066_.f_92062_ = false;
            mc.f_91066_.m_231817_().m_231514_(false);
            mc.m_91268_().m_85409_(false);
            if (Initializer.CONFIG != null) {
                Initializer.CONFIG.lensOverlay = true;
            }
            next(mc);
            return;
        }
        stepTicks++;
        // Re-park a few times while the step settles so the camera holds the fixed view.
        if (stepTicks == 2 || stepTicks == 60 || stepTicks == 125) park(mc);
        // Measure from tick 80 on, after the view has settled.
        if (stepTicks == 80) {
            measuring = true;
            frames = 0;
        }
        if (stepTicks > 80) {
            fpsSum += mc.m_260875_();   // the game's displayed fps
            samples++;
            double gpu = GpuFrameTimer.smoothedMs();   // GPU render time per frame
            if (gpu > 0) { gpuSum += gpu; gpuSamples++; }
        }
        // Marks the mid-measurement point of the step in the log.
        if (stepTicks == 130) Initializer.LOGGER.info("REFINE_SELFTEST shot {}", name());
        if (stepTicks >= 160) {
            measuring = false;
            report();
            next(mc);
        }
    }

    // Stops the player and teleports it back to the fixed camera position and angle.
    private static void park(Minecraft mc) {
        mc.f_91074_.m_20334_(0, 0, 0);
        mc.f_91074_.f_108617_.m_246623_(String.format(Locale.ROOT,
                "tp @s %.1f %.1f %.1f 135 18", camX, camY, camZ));
    }

    // Logs the finished step: displayed fps, mean/median/p99 frame time, its standard deviation,
    // the share of frames on the cap's period (capped steps only), GPU time, current scale and output fps.
    private static void report() {
        double mean = 0, sd = 0, onTime = 0, p99 = 0, median = 0;
        int limit = STEPS[step][3];
        // With 10 frames or fewer, all statistics stay 0 rather than coming from too few frames.
        if (frames > 10) {
            long[] f = Arrays.copyOf(frameNs, frames);
            for (long v : f) mean += v;
            mean /= frames;
            for (long v : f) sd += (v - mean) * (v - mean);
            sd = Math.sqrt(sd / frames);
            Arrays.sort(f);
            // p99 is taken at index ceil(0.99n)-1, clamped to the last frame; with 1000 frames
            // that is index 989.
            p99 = f[(int) Math.min(frames - 1, Math.ceil(frames * 0.99) - 1)];
            median = f[frames / 2];
            // 260 is the uncapped value in STEPS, so only the 60 and 144 caps are checked.
            if (limit < 260) {    // pacing is only measured when a frame cap applies
                double period = 1e9 / limit;
                int ok = 0;
                // A frame counts as on time within 0.25 ms of the cap period, for example 16.67 ms
                // at 60 fps.
                for (long v : f) if (Math.abs(v - period) <= 250_000) ok++;
                onTime = 100.0 * ok / frames;
            }
        }
        Initializer.LOGGER.info(
                "REFINE_SELFTEST result {} fps={} frameMs={} medianMs={} sdMs={} p99Ms={} onTime={}% gpuMs={} scaleNow={} shownFps={}",
                name(), String.format("%.1f", samples > 0 ? fpsSum / samples : 0), String.format("%.3f", mean / 1e6),
                String.format("%.3f", median / 1e6), String.format("%.3f", sd / 1e6),
                String.format("%.2f", p99 / 1e6), String.format("%.1f", onTime),
                String.format("%.3f", gpuSamples > 0 ? gpuSum / gpuSamples : -1.0),   // -1 when no GPU time was sampled
                Math.round(RefineScale.currentScale() * 100),
                String.format("%.1f", FrameGen.outputFps()));
    }

    // A label for the current step, e.g. s67_cas30_fps260_sync_taau.
    private static String name() {
        int[] s = STEPS[step];
        return "s" + s[0] + "_cas" + s[1] + (s[2] != 0 ? "_dyn" : "") + "_fps" + s[3]
                + (s[4] != 0 ? "_sync" : "_vanilla") + (s[5] != 0 ? "_taau" : "") + (s[6] != 0 ? "_fg" : "");
    }

    private static void next(Minecraft mc) {
        // Past the last step the sweep logs done and quits the game.
        step++;
        stepTicks = 0;
        frames = 0;
        gpuSum = 0; fpsSum = 0; gpuSamples = 0; samples = 0;   // fresh window per step - else stale samples bleed in
        if (step >= STEPS.length) {
            Initializer.LOGGER.info("REFINE_SELFTEST done");
            mc.m_91395_();
            return;
        }
        int[] s = STEPS[step];
        RefineScale.scalePercent = s[0];
        RefineScale.sharpenPercent = s[1];
        RefineScale.dynamic = s[2] != 0;
        RefineScale.temporal = s[5] != 0;
        FrameGen.setEnabled(s[6] != 0);
        FramePacer.enabled = s[4] != 0;
        FramePacer.reset();
        // The fps cap is set in both the game options and the window, so both limits match the
        // step.
        mc.f_91066_.m_232035_().m_231514_(s[3]);   // game-side FPS cap for this step
        mc.m_91268_().m_85380_(s[3]);               // and the window's frame limit
        Initializer.LOGGER.info("REFINE_SELFTEST step {}", name());
    }

    // Loads the test world if it exists, else creates it: creative, peaceful, cheats on. Errors are
    // logged; the open is not retried.
    static void open(Minecraft mc) {
        try {
            if (mc.m_91392_().m_78255_(WORLD)) {
                Initializer.LOGGER.info("REFINE_SELFTEST loading world");
                mc.m_231466_().m_233133_(mc.f_91080_, WORLD);
                return;
            }
            Initializer.LOGGER.info("REFINE_SELFTEST creating world");
            GameRules rules = new GameRules();
            rules.m_46170_(GameRules.f_46140_).m_46246_(false, null);
            rules.m_46170_(GameRules.f_46150_).m_46246_(false, null);
            LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE, false,
                    Difficulty.PEACEFUL, true, rules, WorldDataConfiguration.f_244649_);
            Function<RegistryAccess, WorldDimensions> dims = regs ->
                    regs.m_175515_(Registries.f_256729_)
                            .m_246971_(WorldPresets.f_226437_).m_203334_().m_247748_();
            // The seed is fixed so that every run creates the same world.
            mc.m_231466_().m_233157_(WORLD, settings, new WorldOptions(20261018L, true, false), dims);
        } catch (Throwable t) {
            Initializer.LOGGER.error("REFINE_SELFTEST could not open the world", t);
        }
    }
}
