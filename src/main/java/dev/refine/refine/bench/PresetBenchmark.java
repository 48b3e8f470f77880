package dev.refine.refine.bench;

import com.mojang.blaze3d.platform.Window;

import dev.refine.Initializer;
import dev.refine.config.gui.OptionBlock;
import dev.refine.config.option.Option;
import dev.refine.config.option.Options;
import dev.refine.config.option.Presets;
import dev.refine.refine.core.GpuFrameTimer;
import dev.refine.refine.dev.SectionTimes;
import dev.refine.refine.framegen.FrameGen;
import dev.refine.refine.lod.LodSystem;
import dev.refine.refine.scale.RefineScale;
import dev.refine.refine.smart.Smart;
import dev.refine.refine.smart.SmartTuner;
import dev.refine.refine.sync.FramePacer;
import dev.refine.render.chunk.WorldRenderer;
import dev.refine.render.chunk.compile.task.TaskDispatcher;
import dev.refine.vulkan.device.Device;
import dev.refine.vulkan.device.DeviceManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * Times the presets in one session: a settle phase per config (terrain
 * builders quiet, LOD generation slowing down), then a fixed camera spin,
 * recording every frame. Raw samples, then mean, lows, frametime mean and
 * p99, stutters.
 */
public final class PresetBenchmark {

    public enum Phase { IDLE, SETTLE, MEASURE }

    /** Hard cap on recorded frames per column. */
    private static final int MAX_FRAMES = 1 << 18;
    private static final float[] frames = new float[MAX_FRAMES];

    private static Phase phase = Phase.IDLE;
    private static int config;
    private static int measureTurns;
    private static int frameCount;
    private static int checkedTurns;
    private static long phaseStartNs;
    private static long recordFromNs;     // recording starts a render frame late
    private static long lastFrameNs;
    private static long lastBusyNs;       // last sample that still showed work
    private static long phaseWallStartNs; // settle phase start, for settle seconds
    private static long horizonAtTurn;    // LOD sample count at the last check
    private static double gpuSum, scaleSum, outputFpsSum, liveFps;
    private static int gpuCount, scaleCount, fgFrames, outputFpsCount, maxStep;
    private static boolean measureDone;
    /** Cleared when a preset could not be applied; its column is then not counted. */
    private static boolean columnValid = true;
    private static int taauFrames, fxaaFrames;
    /** Restore attempts left, retried each tick once the benchmark is idle. */
    private static int restorePending;
    private static final int RESTORE_RETRIES = 20;

    private static double settleSeconds;
    private static boolean settled;

    private static float baseYaw, userYaw, userPitch;
    private static boolean userHideGui, userDebug;
    private static Map<String, Object> snapshot; // every option as the user held it

    private static final List<BenchRun> runs = new ArrayList<>();
    private static Predicate<Screen> ownsScreen = s -> true;
    private static Consumer<BenchResult> onDone = r -> {};
    private static Runnable onAbort = () -> {};
    private static long startedMs;
    private static BenchResult last;

    private PresetBenchmark() {}

    public static void register() {
        MinecraftForge.EVENT_BUS.addListener(PresetBenchmark::onTick);
        MinecraftForge.EVENT_BUS.addListener(PresetBenchmark::onFrame);
    }

    public static boolean running() {
        return phase != Phase.IDLE;
    }

    public static Phase phase() {
        return phase;
    }

    public static int config() {
        return config;
    }

    /** EMA of the render frame rate. */
    public static double liveFps() {
        return liveFps;
    }

    public static BenchResult last() {
        return last;
    }

    /** 0..1 across the whole benchmark. */
    public static double progress() {
        if (!running()) {
            return 0;
        }
        // Each column counts as 2 settle turns plus the measure turns. Example: 3 measure turns
        // gives 5 per column; halfway through the second column's measure (config 1, 2 + 1.5 done)
        // is 8.5 / (5 * CONFIGS.length).
        double perConfig = BenchPlan.SETTLE_MIN_TURNS + measureTurns;
        double t = elapsedSeconds(System.nanoTime()) / BenchPlan.TURN_SECONDS;
        // Settle is assumed to take 2 turns here even when it runs longer, so progress stalls
        // until measuring begins.
        double done = phase == Phase.SETTLE ? Math.min(t, BenchPlan.SETTLE_MIN_TURNS) : BenchPlan.SETTLE_MIN_TURNS + Math.min(t, measureTurns);
        return Math.min(1, (config * perConfig + done) / (BenchPlan.CONFIGS.length * perConfig));
    }

    /** Seconds into the current phase. */
    public static double phaseSeconds() {
        return running() ? elapsedSeconds(System.nanoTime()) : 0;
    }

    public static double phaseProgress() {
        if (!running()) {
            return 0;
        }
        double turns = elapsedSeconds(System.nanoTime()) / BenchPlan.TURN_SECONDS;
        // The settle phase is shown out of 2 turns; a longer settle stays at 1.
        return Math.min(1, turns / (phase == Phase.SETTLE ? BenchPlan.SETTLE_MIN_TURNS : measureTurns));
    }

    /** Stores the player's look and settings, then starts the first column. */
    public static boolean start(int turns, Predicate<Screen> owns, Consumer<BenchResult> done, Runnable aborted) {
        Minecraft mc = Minecraft.m_91087_();
        if (running() || mc.f_91073_ == null || mc.f_91074_ == null) {
            return false;
        }
        measureTurns = Math.max(1, turns);
        restorePending = 0;
        ownsScreen = owns;
        onDone = done;
        onAbort = aborted;
        // Snapshot every option by id from a fresh set; restore puts all of
        // them back per id.
        snapshot = snapshot(freshOptions());
        userYaw = mc.f_91074_.m_146908_();
        userPitch = mc.f_91074_.m_146909_();
        baseYaw = userYaw;
        userHideGui = mc.f_91066_.f_92062_;
        userDebug = mc.f_91066_.f_92063_;
        // The surface is the measured frame: no GUI, no F3 text.
        mc.f_91066_.f_92062_ = true;
        mc.f_91066_.f_92063_ = false;
        uncap(mc);
        // Vsync off too, so frames are not capped by presentation.
        mc.m_91268_().m_85409_(false);
        runs.clear();
        startedMs = System.currentTimeMillis();
        Initializer.LOGGER.info("ReFine benchmark: {} turns per column, snapshot of {} options",
            measureTurns, snapshot.size());
        begin(mc, nextColumn(-1));
        return true;
    }

    /**
     * Next column after `after`: the plain set-order walk, or, when `only`
     * names configs (comma separated), that order.
     * Unknown names and duplicates are skipped; -1 when nothing is left.
     */
    public static int nextColumn(int after, String only) {
        List<String> all = List.of(BenchPlan.CONFIGS);
        List<String> order = new ArrayList<>();
        for (String name : only.split(",")) {
            if (all.contains(name.trim()) && !order.contains(name.trim())) {
                order.add(name.trim());
            }
        }
        if (order.isEmpty()) {
            // With no usable names, every config runs in set order.
            return after + 1 < BenchPlan.CONFIGS.length ? after + 1 : -1;
        }
        // `after` is a CONFIGS index and is mapped back to its position in the custom order; an
        // `after` outside the order gives indexOf -1, so the walk restarts at its first entry.
        int i = after < 0 ? 0 : order.indexOf(BenchPlan.CONFIGS[after]) + 1;
        return i < order.size() ? all.indexOf(order.get(i)) : -1;
    }

    private static int nextColumn(int after) {
        return nextColumn(after, System.getProperty("refine.bench.columns", ""));
    }

    /** Stops cleanly: restores settings and look, keeps nothing. */
    public static void cancel() {
        if (!running()) {
            return;
        }
        Initializer.LOGGER.info("ReFine benchmark cancelled");
        finish(Minecraft.m_91087_(), false);
    }

    private static void begin(Minecraft mc, int column) {
        config = column;
        int preset = BenchPlan.preset(column);
        boolean applied;
        if (preset >= 0) {
            // Preset on top of the user's settings, applied once.
            applied = true;
            List<Option<?>> all = freshOptions();
            try {
                Presets.apply(preset, all);
                // -Drefine.bench.smartOff takes option ids whose smart mode is
                // switched off in preset 3.
                String off = System.getProperty("refine.bench.smartOff", "");
                // The smartOff list is read only for preset 3, and only options that are smart at
                // that point are toggled off.
                if (preset == Presets.SMART && !off.isEmpty()) {
                    for (Option<?> option : all) {
                        if (option.id() != null && option.isSmart() && List.of(off.split(",")).contains(option.id())) {
                            option.toggleSmart();
                        }
                    }
                }
            } catch (Throwable t) {
                Initializer.LOGGER.error("ReFine benchmark: choosing {} failed", BenchPlan.CONFIGS[column], t);
                applied = false;
            }
            applied &= applyAll(all, BenchPlan.CONFIGS[column]);
        } else {
            // A negative preset index means the column runs on the user's own snapshot settings.
            applied = restore(mc);
        }
        columnValid = applied;
        // Reset the governor so no tuning state carries into the next column.
        SmartTuner.resetGovernor();
        uncap(mc);
        phase = Phase.SETTLE;
        phaseStartNs = phaseWallStartNs = System.nanoTime();
        lastBusyNs = phaseStartNs;
        checkedTurns = 0;
        horizonAtTurn = LodSystem.generatedSamples();
        Initializer.LOGGER.info("ReFine benchmark: {} applied", BenchPlan.CONFIGS[column]);
    }

    private static void beginMeasure(long boundaryNs) {
        // The boundary is a whole-turn multiple after settle start, so settleSeconds is always a
        // multiple of 8.
        settleSeconds = (boundaryNs - phaseWallStartNs) / 1e9;
        phase = Phase.MEASURE;
        phaseStartNs = boundaryNs;
        // Set after the boundary; an interval that began before this is part settle and part
        // measure, and is not recorded.
        recordFromNs = System.nanoTime();
        frameCount = 0;
        gpuSum = scaleSum = outputFpsSum = 0;
        gpuCount = scaleCount = fgFrames = outputFpsCount = maxStep = 0;
        taauFrames = fxaaFrames = 0;
        measureDone = false;
        SectionTimes.reset();
    }

    private static void endMeasure(Minecraft mc) {
        SectionTimes.report(BenchPlan.CONFIGS[config], frameCount);
        if (!columnValid) {
            Initializer.LOGGER.error("ReFine benchmark: {} not counted, its settings could not be applied", BenchPlan.CONFIGS[config]);
        }
        // The stutter threshold takes the window refresh rate, floored at 30 Hz. Example: 60 Hz
        // gives 1000 / 60 ≈ 16.7 ms, and 20 Hz gives 1000 / 30 ≈ 33.3 ms.
        BenchStats stats = columnValid
            ? BenchStats.of(frames, frameCount, 1000.0 / Math.max(30, mc.m_91268_().m_85377_()))
            : BenchStats.EMPTY;
        // A column counts as TAAU or FXAA when at least half its recorded frames used it; TAAU
        // wins when both qualify.
        boolean taau = frameCount > 0 && taauFrames >= frameCount * 0.5;
        boolean fxaa = frameCount > 0 && !taau && fxaaFrames >= frameCount * 0.5;
        // gpuMs is -1 when no GPU timing was available; scale defaults to 100 percent when no
        // frames were recorded.
        BenchRun run = new BenchRun(config, stats, gpuCount > 0 ? gpuSum / gpuCount : -1,
            scaleCount > 0 ? scaleSum / scaleCount : 100,
            frameCount > 0 ? (double) fgFrames / frameCount : 0,
            outputFpsCount > 0 ? outputFpsSum / outputFpsCount : 0,
            maxStep, mc.f_91066_.m_193772_(), LodSystem.enabled ? LodSystem.distanceChunks : 0,
            mc.f_91066_.m_232060_().m_231551_() != GraphicsStatus.FAST, taau, fxaa,
            settleSeconds, settled);
        runs.add(run);
        // One greppable line per column; the .md report has the full table.
        Initializer.LOGGER.info(String.format(Locale.ROOT,
            "REFINE_PRESET_BENCH %s frames=%d fps=%.1f low1=%.1f low01=%.1f ms=%.3f p99=%.2f gpu=%.2f stutters=%d scale=%.0f%% rd=%d lod=%d step=%d settle=%.0fs%s",
            run.key(), stats.frames(), stats.avgFps(), stats.low1Fps(), stats.low01Fps(),
            stats.avgMs(), stats.p99Ms(), run.gpuMs(), stats.stutters(), run.scalePercent(),
            run.renderDistance(), run.horizonChunks(), run.qualityStep(), settleSeconds,
            settled ? "" : " (unsettled)"));
        // The column's effective state at its end.
        Initializer.LOGGER.info("REFINE_PRESET_BENCH {} state: {} | {} | lowLatency={} fg={} | {}",
            run.key(), SmartTuner.describe(), RefineScale.describe(), FramePacer.lowLatency,
            FrameGen.active(), LodSystem.describe());
        int next = nextColumn(config);
        if (next >= 0) {
            begin(mc, next);
        } else {
            finish(mc, true);
        }
    }

    private static void finish(Minecraft mc, boolean complete) {
        // Set idle first, so that a throw below cannot keep the tick and frame handlers running
        // the benchmark.
        phase = Phase.IDLE;
        restorePending = 0;
        // Settings first, look second. A failed restore must not drop the rest,
        // and must be visible: then it is retried on later ticks.
        try {
            if (!restore(mc)) {
                restorePending = RESTORE_RETRIES;
            }
            Map<String, Object> after = snapshot(freshOptions());
            List<String> differ = snapshot.keySet().stream()
                .filter(id -> !Objects.equals(after.get(id), snapshot.get(id)))
                .sorted().toList();
            if (differ.isEmpty()) {
                Initializer.LOGGER.info("ReFine benchmark: all {} settings restored", snapshot.size());
            } else {
                Initializer.LOGGER.error("ReFine benchmark: settings not restored: {}, retrying", differ);
                restorePending = RESTORE_RETRIES;
            }
        } catch (Throwable t) {
            Initializer.LOGGER.error("ReFine benchmark: settings could not be restored", t);
            restorePending = RESTORE_RETRIES;
        }
        mc.f_91066_.f_92062_ = userHideGui;
        mc.f_91066_.f_92063_ = userDebug;
        Window window = mc.m_91268_();
        window.m_85409_(mc.f_91066_.m_231817_().m_231551_());
        // A smart frame limit is left to the tuner; only a fixed limit is written back from the
        // option.
        if (!Smart.on("frameLimit")) {
            window.m_85380_(mc.f_91066_.m_232035_().m_231551_());
        }
        if (mc.f_91074_ != null) {
            setRotation(mc, userYaw, userPitch);
        }
        // An aborted run keeps no runs and writes no report.
        if (!complete) {
            onAbort.run();
            return;
        }
        Device device = DeviceManager.device;
        BenchResult result = new BenchResult(List.copyOf(runs),
            device != null ? device.deviceName : "?",
            window.m_85441_(), window.m_85442_(), window.m_85377_(),
            Smart.cpuThreads(), Smart.heapMiB(), measureTurns, startedMs, null);
        // write returns null on failure, so the result may carry no report path.
        result = result.withReport(write(mc, result));
        last = result;
        onDone.accept(result);
    }

    private static void onTick(TickEvent.ClientTickEvent e) {
        // Pending restores are retried once the benchmark is idle.
        if (e.phase == TickEvent.Phase.END && !running() && restorePending > 0) {
            retryRestore();
        }
        if (e.phase != TickEvent.Phase.END || !running()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Leaving the world or switching to a screen that the caller does not own aborts the run
        // and restores everything.
        if (mc.f_91073_ == null || mc.f_91074_ == null
            || mc.f_91080_ == null || !ownsScreen.test(mc.f_91080_)) {
            Initializer.LOGGER.warn("ReFine benchmark aborted: world or screen left (screen {})", mc.f_91080_);
            finish(mc, false);
            return;
        }
        uncap(mc);
        long now = System.nanoTime();
        if (phase == Phase.SETTLE) {
            // Busy builders, queued tasks or a visible overlay all count as
            // work and reset the quiet timer.
            TaskDispatcher dispatcher = WorldRenderer.getInstance().getTaskDispatcher();
            // A non-null overlay, such as a loading overlay, also counts as busy.
            if (!dispatcher.isIdle() || dispatcher.queuedTasks() > 0 || mc.m_91265_() != null) {
                lastBusyNs = now;
            }
            // turns = spins since settle began; checked once per turn, not per tick.
            int turns = (int) Math.floor((now - phaseStartNs) / 1e9 / BenchPlan.TURN_SECONDS);
            // Ticks run faster than turns, so each turn is checked only on the first tick past its
            // boundary.
            if (turns > checkedTurns) {
                checkedTurns = turns;
                long horizon = LodSystem.generatedSamples();
                boolean ok = BenchPlan.settled(turns, (now - lastBusyNs) / 1e9,
                    horizon - horizonAtTurn, mc.m_91265_() != null);
                if (!ok && turns >= BenchPlan.SETTLE_MIN_TURNS) {
                    Initializer.LOGGER.info("ReFine benchmark: {} settling, turn {}: builders quiet {} s, queued {}, horizon +{} columns",
                        BenchPlan.CONFIGS[config], turns,
                        String.format(Locale.ROOT, "%.1f", (now - lastBusyNs) / 1e9),
                        dispatcher.queuedTasks(), horizon - horizonAtTurn);
                }
                // The horizon delta handed to settled() is per turn, not cumulative since settle
                // began.
                horizonAtTurn = horizon;
                if (BenchPlan.settleEnds(turns, ok)) {
                    settled = ok;
                    // Measuring starts on the exact turn boundary, not at this tick, so the spin
                    // angle continues without a jump and the measure length is counted from a
                    // clean multiple of 8 s.
                    beginMeasure(phaseStartNs + (long) (turns * BenchPlan.TURN_SECONDS * 1e9));
                }
            }
        } else if (phase == Phase.MEASURE) {
            maxStep = Math.max(maxStep, SmartTuner.qualityStep());
            // The end is flagged on the render thread and handled here on the tick, so the next
            // column is applied on the client tick.
            if (measureDone) {
                endMeasure(mc);
            }
        }
    }

    private static void onFrame(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.START || !running()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        long now = System.nanoTime();
        long previous = lastFrameNs;
        // Interval since the previous render frame; the first frame of a run measures from the
        // last run's final frame, so it is dropped by the ms < 1000 guard or by recordFromNs.
        double ms = (now - previous) / 1e6;
        lastFrameNs = now;
        if (ms > 0 && ms < 1000) {
            // Exponential moving average with weight 0.05; the first valid sample seeds it
            // directly. For example at 100 fps and a 5 ms frame: 100 + 0.05 * (200 - 100) = 105.
            liveFps = liveFps <= 0 ? 1000.0 / ms : liveFps + 0.05 * (1000.0 / ms - liveFps);
        }
        double seconds = (now - phaseStartNs) / 1e9;
        if (phase == Phase.MEASURE) {
            double length = measureTurns * BenchPlan.TURN_SECONDS;
            if (seconds >= length) {
                measureDone = true;
                // The final yaw is clamped to the end of the measure phase.
                seconds = length;
            } else if (previous >= recordFromNs && ms > 0 && frameCount < MAX_FRAMES) {
                // previous >= recordFromNs: the interval was timed entirely
                // after the measure phase began, so it shows the new preset's
                // own frame.
                frames[frameCount++] = (float) ms;
                if (RefineScale.temporal) {
                    taauFrames++;
                } else if (RefineScale.fxaa) {
                    fxaaFrames++;
                }
                double gpu = GpuFrameTimer.lastFrameMs();
                if (gpu > 0) {
                    gpuSum += gpu;
                    gpuCount++;
                }
                scaleSum += RefineScale.currentScale() * 100;
                scaleCount++;
                if (FrameGen.active()) {
                    fgFrames++;
                    double out = FrameGen.outputFps();
                    if (out > 0) {
                        outputFpsSum += out;
                        outputFpsCount++;
                    }
                }
            }
        }
        if (mc.f_91074_ != null) {
            // Pitch stays at a fixed 10 degrees during the spin, while yaw follows the plan from
            // the current phase time.
            setRotation(mc, BenchPlan.yaw(baseYaw, seconds), BenchPlan.PITCH);
        }
    }

    private static void retryRestore() {
        // The budget is spent before trying, so a run of failures stops after RESTORE_RETRIES
        // ticks.
        restorePending--;
        try {
            boolean ok = restore(Minecraft.m_91087_());
            Map<String, Object> after = snapshot(freshOptions());
            // Success needs both a clean apply and every snapshot id reading back its stored
            // value.
            if (ok && snapshot.keySet().stream()
                    .allMatch(id -> Objects.equals(after.get(id), snapshot.get(id)))) {
                restorePending = 0;
                Initializer.LOGGER.info("ReFine benchmark: all {} settings restored on retry", snapshot.size());
            }
        } catch (Throwable t) {
            // Only the final failed attempt is logged, to keep the log from repeating the same
            // error every tick.
            if (restorePending == 0) {
                Initializer.LOGGER.error("ReFine benchmark: settings could not be restored", t);
            }
        }
    }

    private static double elapsedSeconds(long now) {
        return Math.max(0, (now - phaseStartNs) / 1e9);
    }

    /**
     * The previous-tick and head fields are set too, so that interpolation between ticks cannot
     * blend back toward an old look.
     */
    private static void setRotation(Minecraft mc, float yaw, float pitch) {
        LocalPlayer p = mc.f_91074_;
        p.m_146922_(yaw);
        p.m_146926_(pitch);
        p.f_19859_ = yaw;
        p.f_19860_ = pitch;
        p.f_20886_ = yaw;
        p.f_20885_ = yaw;
    }

    private static void uncap(Minecraft mc) {
        // 260 is used here as the uncapped frame limit; it is written only when it differs, so
        // calling this every tick costs nothing.
        if (mc.m_91268_().m_85434_() != 260) {
            mc.m_91268_().m_85380_(260);
        }
    }

    /** Applies a preset to the user's options outside a benchmark. */
    public static void applyPreset(int preset) {
        List<Option<?>> all = freshOptions();
        Presets.apply(preset, all);
        // A smart frame limit starts uncapped.
        for (Option<?> option : all) {
            if ("frameLimit".equals(option.id()) && option.isSmart()) {
                ((Option<Integer>) option).setNewValue(260);
            }
        }
        for (Option<?> option : all) {
            try {
                option.apply();
            } catch (Throwable t) {
                Initializer.LOGGER.error("ReFine: preset option failed", t);
            }
        }
        Options.applyDeferred();
    }

    /** Fresh option states from every option page. */
    static List<Option<?>> freshOptions() {
        List<Option<?>> all = new ArrayList<>();
        for (OptionBlock[] blocks : new OptionBlock[][]{
            Options.getVideoOpts(), Options.getGraphicsOpts(), Options.getHorizonOpts(),
            Options.getOptimizationOpts(), Options.getReFineOpts(), Options.getOtherOpts()}) {
            for (OptionBlock block : blocks) {
                Collections.addAll(all, block.options());
            }
        }
        return all;
    }

    /** id → current value; options without an id are skipped. */
    static Map<String, Object> snapshot(List<Option<?>> options) {
        Map<String, Object> values = new HashMap<>();
        for (Option<?> option : options) {
            if (option.id() != null) {
                values.put(option.id(), option.getNewValue());
            }
        }
        return values;
    }

    /**
     * Puts every option back to its snapshot value. Applies a single time, and
     * only when something changed.
     *
     * @return true when no option failed to restore or apply.
     */
    private static boolean restore(Minecraft mc) {
        if (snapshot == null) {
            return true;
        }
        List<Option<?>> all = freshOptions();
        int changed = 0;
        boolean ok = true;
        for (Option<?> option : all) {
            // Options added after the snapshot, or without an id, are left as they are.
            if (option.id() == null || !snapshot.containsKey(option.id())) {
                continue;
            }
            Object value = snapshot.get(option.id());
            try {
                if (Objects.equals(option.getNewValue(), value)) {
                    continue; // already there: don't touch
                }
                ((Option<Object>) option).setNewValue(value);
                changed++;
            } catch (Throwable t) {
                Initializer.LOGGER.error("ReFine benchmark: restoring {} failed", option.id(), t);
                ok = false;
            }
        }
        // An unchanged set is not applied again, which avoids reloading the renderer for nothing.
        if (changed == 0) {
            return ok; // nothing moved since the snapshot: nothing to reapply
        }
        return applyAll(all, "restore") && ok; // changed options must not stay half restored
    }

    /**
     * Applies every option of a set, then the deferred settings. Failures are
     * caught and reported per option so one cannot abort the rest.
     *
     * @return true when every option applied without throwing.
     */
    private static boolean applyAll(List<Option<?>> all, String what) {
        boolean ok = true;
        for (Option<?> option : all) {
            try {
                option.apply();
            } catch (Throwable t) {
                Initializer.LOGGER.error("ReFine benchmark: {}: applying {} failed", what, option.id(), t);
                ok = false;
            }
        }
        try {
            Options.applyDeferred();
        } catch (Throwable t) {
            Initializer.LOGGER.error("ReFine benchmark: {}: applying the deferred settings failed", what, t);
            ok = false;
        }
        return ok;
    }

    private static Path write(Minecraft mc, BenchResult result) {
        try {
            Path dir = mc.f_91069_.toPath().resolve("refine_benchmark");
            Files.createDirectories(dir);
            // The file name has a one-second resolution in the default time zone; a second run in
            // the same second overwrites the first.
            String name = "benchmark_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date(result.epochMillis())) + ".md";
            Path file = dir.resolve(name);
            Files.writeString(file, BenchReport.markdown(result, PresetBenchmark::translate), StandardCharsets.UTF_8);
            Initializer.LOGGER.info("ReFine benchmark report: {}", file);
            return file;
        } catch (Exception ex) {
            Initializer.LOGGER.error("ReFine benchmark report could not be written", ex);
            return null;
        }
    }

    /** Translates in the game's own language, for UI and report. */
    public static String translate(String key, Object... args) {
        return Component.m_237110_(key, args).getString();
    }
}
