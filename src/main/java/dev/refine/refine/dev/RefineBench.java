/*
 * Runs a scripted client benchmark when the refine.bench property is set, driven by two Forge
 * listeners. The client tick listener steps a phase machine from title screen to world, settle,
 * steady, rebuild, turn and fly, and next() zeroes the tick counter that every phase times itself
 * by. The frame listener records frame-start intervals while measuring and, outside STEADY, counts
 * missing near-camera sections and dispatcher backlog. begin() snapshots global counters (GC,
 * allocations, builds, UboCache, LOD workers), and report() logs the difference from those
 * snapshots as one line per phase.
 */
package dev.refine.refine.dev;

import dev.refine.Initializer;
import dev.refine.config.option.Option;
import dev.refine.config.option.Options;
import dev.refine.refine.lod.LodSystem;
import dev.refine.render.chunk.ChunkStatusMap;
import dev.refine.render.chunk.RenderSection;
import dev.refine.render.chunk.SectionGrid;
import dev.refine.render.chunk.WorldRenderer;
import dev.refine.render.chunk.compile.task.BuildTask;
import dev.refine.render.chunk.compile.task.TaskDispatcher;
import dev.refine.render.profiling.Profiler;

import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.joml.Vector3f;

/**
 * Harness de benchmark dev, armé par -Drefine.bench=<label>.
 *
 * Phases : settle, steady, rebuild, demi-tour puis vol aller-retour. Une ligne
 * REFINE_BENCH par phase : frame times (moyenne, p50/p99/p999, worst), GC,
 * allocations, spikes, compteurs UboCache et LOD ; pour les phases de streaming
 * aussi doneMs, nearReadyMs, busyMs, builds et trous près de la caméra.
 */
public final class RefineBench {

    /**
     * Phases run in declaration order; onTick's default branch leaves DONE idle, so nothing
     * happens after the fly report.
     */
    private enum Phase { WAIT_TITLE, WAIT_WORLD, SETTLE, STEADY, REBUILD, TURN, FLY, DONE }

    private static Phase phase = Phase.WAIT_TITLE;
    /**
     * Client ticks ended since the last next(); every phase threshold below compares against it,
     * and the steady comment treats 200 ticks as 10 s.
     */
    private static int ticks;
    private static String label;

    /**
     * Bench camera pose that park() teleports the player to; yaw 135 and pitch 18 stay in effect
     * on the spawn path when no yaw or pitch property is given.
     */
    private static double camX, camY, camZ;
    private static float yaw = 135f, pitch = 18f;

    
    /**
     * Frame intervals in nanoseconds for the current phase; once 60000 samples are stored, later
     * frames of that phase are silently dropped.
     */
    private static final long[] frames = new long[60000];
    private static int frameCount;
    /**
     * Zero means no previous frame, so the first frame after begin() only sets the baseline and
     * produces no sample.
     */
    private static long lastFrameNs;

    
    /**
     * Snapshots taken by begin(); nearReadyNs stays 0 until the first frame whose near scan finds
     * no holes.
     */
    private static long phaseStartNs, nearReadyNs, buildsAtStart, buildNanosAtStart;
    /**
     * idleTicks counts consecutive idle dispatcher ticks, holeFrames counts frames with at least
     * one missing near section, and visitedNear is the section count of the latest scan only.
     */
    private static int idleTicks, holeFrames, maxQueued, maxUploads, visitedNear;
    /**
     * Time of the last frame on which the dispatcher had queued tasks or pending uploads; report()
     * turns it into busyMs.
     */
    private static long lastBusyNs; 
    private static long gcCountAtStart, gcMsAtStart; 
    private static long renderAllocAtStart, allAllocAtStart; 
    private static long lodSamplesAtStart, lodCpuAtStart, lodAllocAtStart; 
    
    /**
     * Frames longer than 8 ms count as spikes.
     */
    private static final long SPIKE_NS = 8_000_000L;
    private static int spikes, spikesWithGc;
    private static long lastGcCount;
    /**
     * Five slots of the longest spikes, kept in parallel with topSpikeAt and topSpikeGc;
     * topSpikeAt holds nanoseconds since phase start.
     */
    private static final long[] topSpikeNs = new long[5];
    private static final long[] topSpikeAt = new long[5];
    /**
     * Both flags are read once when the class initialises, so they must be set on the command
     * line.
     */
    private static final boolean SPIKE_LOG = Boolean.getBoolean("refine.bench.spikeLog");
    private static final boolean LOD_LOG = Boolean.getBoolean("refine.bench.lodLog");

    /**
     * Optionally logs the spike, then keeps the five longest by overwriting the smallest slot.
     * Example: slots 9, 12, 10, 15, 11 ms and a new 10.5 ms spike replace the 9 ms slot; a new
     * spike equal to the current minimum is not stored.
     */
    private static void recordSpike(long dt, long at, boolean gc) {
        if (SPIKE_LOG) {
            // onFrame runs at the end of the measured interval, so the frame began dt ago; the
            // tick time is shown only when the last client tick ended after that start, meaning it
            // ran inside the spiking frame.
            java.time.LocalTime start = java.time.LocalTime.now().minusNanos(dt);
            long frameStart = System.nanoTime() - dt; // now() en onFrame = fin de frame
            String tick = lastTickEndNs > frameStart
                    ? String.format(java.util.Locale.ROOT, " tick=%.1f", lastTickNs / 1e6) : "";
            Initializer.LOGGER.info(String.format(java.util.Locale.ROOT,
                    "REFINE_SPIKE %s %s %.1fms%s%s rebuilds=%d | %s", phase, start, dt / 1e6,
                    gc ? " gc" : "", tick, dev.refine.render.chunk.graph.SectionGraph.lastRebuilds,
                    dev.refine.render.profiling.Profiler.getMainProfiler().lastFrameBreakdown()));
        }
        // The scan starts at slot 0 and uses a strict comparison, so among equal minima the lowest
        // index is replaced.
        int min = 0;
        for (int i = 1; i < topSpikeNs.length; i++)
            if (topSpikeNs[i] < topSpikeNs[min]) min = i;
        if (dt > topSpikeNs[min]) { topSpikeNs[min] = dt; topSpikeAt[min] = at; topSpikeGc[min] = gc; }
    }

    private static String topSpikes() {
        StringBuilder s = new StringBuilder();
        // Boxed indices are sorted because a comparator sort needs objects; the comparator orders
        // slots by descending duration.
        Integer[] order = {0, 1, 2, 3, 4};
        java.util.Arrays.sort(order, (a, b) -> Long.compare(topSpikeNs[b], topSpikeNs[a]));
        // Empty slots hold 0 after begin(), so phases with fewer than five spikes print fewer
        // entries; stale topSpikeAt and topSpikeGc values are never printed because they are only
        // read alongside a non-zero duration.
        for (int i : order) if (topSpikeNs[i] != 0)
            s.append(String.format(java.util.Locale.ROOT, " %.1fms@%.1fs%s", topSpikeNs[i] / 1e6,
                    topSpikeAt[i] / 1e9, topSpikeGc[i] ? "+gc" : ""));
        return s.toString();
    }

    private static final boolean[] topSpikeGc = new boolean[5];
    /**
     * Descriptions of the holes found by the latest near scan, printed by streaming reports as
     * holesAtEnd.
     */
    private static final StringBuilder holeInfo = new StringBuilder();

    /**
     * True from begin() until report(); gates frame sampling and the per-frame streaming checks.
     */
    private static boolean measuring;
    /**
     * lastTickNs is the duration of the most recent client tick and lastTickEndNs its end, both
     * used by recordSpike.
     */
    private static long tickStartNs, lastTickNs, lastTickEndNs;

    /**
     * Pose captured in WAIT_WORLD and restored after the fly phase.
     */
    private static double initX, initY, initZ;
    private static float initYaw, initPitch;

    private RefineBench() {}

    /**
     * Returns without registering listeners unless refine.bench is non-blank; otherwise logs every
     * refine.dev. and refine.bench. property sorted by name so runs can be compared, printing "
     * none" when there are none.
     */
    public static void register() {
        label = System.getProperty("refine.bench");
        if (label == null || label.isBlank()) return;
        StringBuilder flags = new StringBuilder();
        System.getProperties().stringPropertyNames().stream()
                .filter(k -> k.startsWith("refine.dev.") || k.startsWith("refine.bench."))
                .sorted()
                .forEach(k -> flags.append(' ').append(k).append('=').append(System.getProperty(k)));
        Initializer.LOGGER.info("REFINE_BENCH armed: {} flags:{}", label,
                flags.length() == 0 ? " none" : flags);
        MinecraftForge.EVENT_BUS.addListener(RefineBench::onTick);
        MinecraftForge.EVENT_BUS.addListener(RefineBench::onFrame);
    }

    
    private static void onFrame(TickEvent.RenderTickEvent event) {
        // Only START events are used, so each sample spans one full frame from start to start.
        if (event.phase != TickEvent.Phase.START) return;
        long now = System.nanoTime();
        if (measuring && lastFrameNs != 0 && frameCount < frames.length) {
            long dt = now - lastFrameNs;
            frames[frameCount++] = dt;
            // GC count is compared with the previous frame's value, so a collection that finished
            // between two samples is attributed to the frame that spans it.
            long gc = gcCount();
            if (dt > SPIKE_NS) {
                spikes++;
                if (gc != lastGcCount) spikesWithGc++;
                recordSpike(dt, now - phaseStartNs, gc != lastGcCount);
            }
            lastGcCount = gc;
        }
        lastFrameNs = now;
        // STEADY frames skip the near scan and dispatcher polling, so steady frame times do not
        // include that cost; frames outside a measured phase also stop here.
        if (!measuring || phase == Phase.STEADY) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        
        // Radius 2 sections while flying, 3 otherwise: a 5x5 or 7x7 column area with up to four
        // layers, so at most 100 or 196 sections per scan.
        int missing = missingNearSections(mc, phase == Phase.FLY ? 2 : 3);
        if (missing > 0) {
            holeFrames++;
        } else if (nearReadyNs == 0 && visitedNear > 0) {
            nearReadyNs = now;
        }

        TaskDispatcher dispatcher = WorldRenderer.getInstance().getTaskDispatcher();
        if (dispatcher.queuedTasks() > 0 || dispatcher.getPendingUploads() > 0) lastBusyNs = now;
        maxQueued = Math.max(maxQueued, dispatcher.queuedTasks());
        maxUploads = Math.max(maxUploads, dispatcher.getPendingUploads());
    }

    private static void onTick(TickEvent.ClientTickEvent event) {
        // The START event only stamps the tick start; all phase logic runs on END.
        if (event.phase == TickEvent.Phase.START) {
            tickStartNs = System.nanoTime();
            return;
        }
        lastTickEndNs = System.nanoTime();
        lastTickNs = lastTickEndNs - tickStartNs;
        Minecraft mc = Minecraft.m_91087_();
        ticks++;

        // Every 40 ticks while f_91073_ is set, logs the phase, tick, m_193772_ value and
        // LodSystem.describe().
        if (LOD_LOG && mc.f_91073_ != null && ticks % 40 == 0) {
            Initializer.LOGGER.info("REFINE_LOD {} t={} rd={} {}", phase, ticks,
                    mc.f_91066_.m_193772_(), LodSystem.describe());
        }

        switch (phase) {
            case WAIT_TITLE -> {
                // Waits more than 60 ticks for m_91265_ to be null; the first qualifying tick
                // opens a TitleScreen, and a later tick sees it and moves on, so this phase spans
                // at least two ticks.
                if (mc.m_91265_() == null && ticks > 60) {
                    if (!(mc.f_91080_ instanceof TitleScreen)) {
                        mc.f_91066_.f_263744_ = false;
                        mc.f_91066_.m_92169_(); // persiste sur disque
                        mc.m_91152_(new TitleScreen());
                    } else {
                        SelfTest.open(mc); // now that the button grid exists
                        next(Phase.WAIT_WORLD);
                    }
                }
            }
            case WAIT_WORLD -> {
                if (mc.f_91073_ != null && mc.f_91074_ != null && mc.f_91080_ == null) {
                    // Disable tutorial popups and toasts for the bench
                    mc.f_91066_.f_92126_ = false;
                    mc.f_91066_.f_92030_ = TutorialSteps.NONE;
                    mc.m_91300_().m_94919_();
                    if (Initializer.CONFIG != null)
                        Initializer.CONFIG.idleFrameLimit = false; 

                    // Hide the HUD and force V-Sync off so frame times are not capped.
                    mc.f_91066_.f_92062_ = true;
                    mc.f_91066_.m_231817_().m_231514_(false); 
                    mc.m_91268_().m_85409_(false);           

                    mc.f_91066_.m_232035_().m_231514_(260); // uncapped frame rate
                    mc.m_91268_().m_85380_(260);

                    mc.f_91074_.m_150110_().f_35935_ = true;
                    mc.f_91074_.m_6885_();

                    // With savedPos the bench starts from the player's current pose, raised by
                    // refine.bench.height (default 0); otherwise from the spawn block centred by
                    // +0.5 and raised by a default of 20, e.g. spawn y 64 gives camY 84.
                    if (Boolean.getBoolean("refine.bench.savedPos")) {
                        camX = mc.f_91074_.m_20185_();
                        camY = mc.f_91074_.m_20186_() + Integer.getInteger("refine.bench.height", 0);
                        camZ = mc.f_91074_.m_20189_();
                        String yawProp = System.getProperty("refine.bench.yaw");
                        yaw = yawProp != null ? Float.parseFloat(yawProp) : mc.f_91074_.m_146908_();
                        pitch = Integer.getInteger("refine.bench.pitch", Math.round(mc.f_91074_.m_146909_()));
                    } else {
                        BlockPos spawn = mc.f_91073_.m_220360_();
                        camX = spawn.m_123341_() + 0.5;
                        camY = spawn.m_123342_() + Integer.getInteger("refine.bench.height", 20);
                        camZ = spawn.m_123343_() + 0.5;
                        String yawProp = System.getProperty("refine.bench.yaw");
                        if (yawProp != null) yaw = Float.parseFloat(yawProp);
                        pitch = Integer.getInteger("refine.bench.pitch", 18);
                    }
                    // Stored so the fly phase can return the camera exactly here.
                    initX = camX; initY = camY; initZ = camZ; initYaw = yaw; initPitch = pitch;

                    // render distance / LOD distance overrides
                    Integer rd = Integer.getInteger("refine.bench.rd");
                    Integer lod = Integer.getInteger("refine.bench.lod");
                    if (rd != null) mc.f_91066_.m_231984_().m_231514_(rd);
                    // The LOD override only applies when CONFIG exists; the key is removed from
                    // CONFIG.smart before LodSystem.applyConfig reads the config.
                    if (lod != null && Initializer.CONFIG != null) {
                        Initializer.CONFIG.lodDistance = lod;
                        Initializer.CONFIG.smart.remove("lodDistance");
                        LodSystem.applyConfig(Initializer.CONFIG);
                    }

                    // The time and weather commands fix lighting and sky for the run, and turning
                    // command feedback off first keeps these commands from producing feedback
                    // messages.
                    mc.f_91074_.f_108617_.m_246623_("gamerule sendCommandFeedback false");
                    mc.f_91074_.f_108617_.m_246623_("gamerule doDaylightCycle false");
                    mc.f_91074_.f_108617_.m_246623_("gamerule doWeatherCycle false");
                    mc.f_91074_.f_108617_.m_246623_("time set 6000");
                    mc.f_91074_.f_108617_.m_246623_("weather clear");
                    mc.f_91065_.m_93076_().m_93795_(true); // clear chat

                    // SETTLE starts with ticks at 0, so its schedule below counts from this park.
                    park(mc);
                    next(Phase.SETTLE);
                }
            }
            // Settle timeline in ticks: smart preset or scale at 200, beacons at 300, screenshots
            // from 530 to 585, smart log at 590, steady measurement from 600.
            case SETTLE -> {
                // Re-parking every 40 ticks keeps the camera pinned to the bench pose during the
                // wait.
                if (ticks % 40 == 0) park(mc);
                if (ticks == 300 && Boolean.getBoolean("refine.bench.beacons")) placeBeacons(mc);
                if (ticks == 200 && Boolean.getBoolean("refine.bench.smartAll")) {
                    // Gathers every option from the six option groups so the SMART preset is
                    // applied across all of them at once.
                    java.util.List<dev.refine.config.option.Option<?>> all = new java.util.ArrayList<>();
                    for (dev.refine.config.gui.OptionBlock[] blocks : java.util.List.of(
                            dev.refine.config.option.Options.getVideoOpts(),
                            dev.refine.config.option.Options.getGraphicsOpts(),
                            dev.refine.config.option.Options.getHorizonOpts(),
                            dev.refine.config.option.Options.getOptimizationOpts(),
                            dev.refine.config.option.Options.getReFineOpts(),
                            dev.refine.config.option.Options.getOtherOpts()))
                        for (dev.refine.config.gui.OptionBlock block : blocks)
                            java.util.Collections.addAll(all, block.options());
                    dev.refine.config.option.Presets.apply(dev.refine.config.option.Presets.SMART, all);
                    // Changed options are counted before apply() runs on each option, then
                    // applyDeferred() runs once after all of them.
                    long changed = all.stream().filter(dev.refine.config.option.Option::isChanged).count();
                    for (dev.refine.config.option.Option<?> option : all) option.apply();
                    dev.refine.config.option.Options.applyDeferred();
                    Initializer.LOGGER.info("REFINE_BENCH smart preset applied: {} options changed, "
                            + "{} smart", changed, Initializer.CONFIG.smart.size());
                }
                if (ticks == 590 && Boolean.getBoolean("refine.bench.smartAll")) logSmart(mc);
                if (ticks == 200 && Boolean.getBoolean("refine.bench.smartScale")) {
                    // Takes the first option of the first getReFineOpts block as an Integer
                    // option; the raw cast is unchecked, so a different type there would fail only
                    // when its value is used.
                    Option<Integer> option = (Option) Options.getReFineOpts()[0].options()[0];
                    Initializer.LOGGER.info("REFINE_BENCH choosing smart render scale ({} -> 45)",
                            option.getNewValue());
                    if (option.getNewValue() == 45) { option.setNewValue(100); option.apply(); }
                    option.setNewValue(45); // 45 forced again: a value equal to the current one never fires apply
                    option.apply();
                    Options.applyDeferred();
                    Initializer.LOGGER.info("REFINE_BENCH smart render scale applied");
                }
                if (SHOTS) {
                    // Clears chat and toasts, shows the HUD and sets f_92063_ for the F3 capture;
                    // tick 560 sets both flags back.
                    if (ticks == 530) { // HUD visible avec l'overlay F3
                        mc.f_91065_.m_93076_().m_93795_(true);
                        mc.m_91300_().m_94919_();
                        mc.f_91066_.f_92062_ = false;
                        mc.f_91066_.f_92063_ = true;
                    }
                    if (ticks == 555) shot(mc, "f3"); // capture avec overlay F3
                    if (ticks == 560) { mc.f_91066_.f_92063_ = false; mc.f_91066_.f_92062_ = true; }
                    if (ticks == 585) shot(mc, "view");
                }
                if (ticks >= 600) { // fin du settle : mesure steady
                    // The profiler is switched on before begin() so the whole steady window is
                    // profiled.
                    Profiler.setActive(true);
                    begin();
                    next(Phase.STEADY);
                }
            }
            case STEADY -> {
                if (ticks % 40 == 0) park(mc);
                // 10 s steady ; ensuite le profiler reste actif seulement en spikeLog.
                if (ticks >= 200) {
                    if (LOD_LOG) {
                        Screenshot.m_92295_(mc.f_91069_, "refine_bench_" + label + ".png",
                                mc.m_91385_(), m -> Initializer.LOGGER.info("REFINE_LOD screenshot {}", m.getString()));
                    }
                    report("steady", false);
                    reportProfiler();
                    Profiler.setActive(SPIKE_LOG);
                    // begin() runs before the full rebuild is requested, so the rebuild's builds
                    // and its first frames fall inside the new measurement window.
                    begin();
                    mc.f_91060_.m_109818_(); // force a full rebuild
                    next(Phase.REBUILD);
                }
            }
            case REBUILD, TURN -> {
                if (ticks % 40 == 0) park(mc);
                TaskDispatcher dispatcher = WorldRenderer.getInstance().getTaskDispatcher();
                // The first ten ticks never count as idle; after that any tick with queued or
                // active work resets the counter. Example: the dispatcher drains at tick 45, ticks
                // 45 to 54 count 1 to 10, and the phase reports at tick 54.
                idleTicks = (ticks > 10 && dispatcher.isIdle() && dispatcher.queuedTasks() == 0)
                        ? idleTicks + 1 : 0;
                // The 600-tick bound ends the phase even if the dispatcher never settles.
                if (idleTicks >= 10 || ticks > 600) {
                    report(phase == Phase.REBUILD ? "rebuild" : "turn", true);
                    if (phase == Phase.REBUILD) {
                        // Turning 180 degrees brings sections behind the camera into view, so the
                        // TURN phase measures their streaming.
                        yaw += 180f; // turn around
                        park(mc);
                        begin();
                        next(Phase.TURN);
                    } else {
                        begin();
                        next(Phase.FLY);
                    }
                }
            }
            // Ticks 1 to 150 move 1.1 blocks per tick along the view direction (165 blocks), ticks
            // 151 to 300 move back by the same amount, so the camera ends where it started. With
            // yaw 0 the motion is along +Z, with yaw 90 along -X.
            case FLY -> {
                // aller dans la direction de la vue 7,5 s, retour 7,5 s.
                double dir = Math.toRadians(yaw);
                double step = ticks <= 150 ? 1.1 : -1.1;
                camX += -Math.sin(dir) * step;
                camZ += Math.cos(dir) * step;
                park(mc);
                if (SHOTS) {
                    if (ticks == 148) shot(mc, "fly_mid"); // 2 ticks avant le demi-tour
                    if (ticks == 296) shot(mc, "fly_end");
                }
                if (ticks >= 300) {
                    report("fly", true);
                    // The starting pose is restored before DONE so the player is left where the
                    // bench began.
                    camX = initX; camY = initY; camZ = initZ; yaw = initYaw; pitch = initPitch;
                    park(mc);
                    next(Phase.DONE);
                    Initializer.LOGGER.info("REFINE_BENCH done {}", label);
                    mc.m_91395_();
                }
            }
            default -> {}
        }
    }

    /**
     * Clears only the phase-local tick and idle counters; measuring and the snapshots are left to
     * begin() and report().
     */
    private static void next(Phase target) {
        phase = target;
        ticks = 0;
        idleTicks = 0;
    }

    
    private static final boolean SHOTS = Boolean.getBoolean("refine.bench.shots");
    /**
     * UboCache counter snapshots taken by begin(); report() divides their differences by the frame
     * count.
     */
    private static long uboWritesAtStart, uboReusedAtStart, bindsAtStart, bindsSkippedAtStart;
    private static long setsUpdatedAtStart, setsReusedAtStart;

    /**
     * Saves refine_bench_<label>_<name>.png and logs the message returned through the callback.
     */
    private static void shot(Minecraft mc, String name) {
        Screenshot.m_92295_(mc.f_91069_, "refine_bench_" + label + "_" + name + ".png",
                mc.m_91385_(), m -> Initializer.LOGGER.info("REFINE_BENCH screenshot {}", m.getString()));
    }
    /**
     * Places two beacons on 3x3 iron bases along the view direction, one 24 blocks away and one at
     * (int) of m_193772_ times 16 times 0.85, e.g. 12 gives 163 blocks. The base sits at the
     * MOTION_BLOCKING heightmap height for that column and the beacon one block above it.
     */
    private static void placeBeacons(Minecraft mc) {
        double dir = Math.toRadians(yaw);
        int far = (int) (mc.f_91066_.m_193772_() * 16 * 0.85);
        for (int distance : new int[]{24, far}) {
            int x = (int) Math.floor(camX - Math.sin(dir) * distance);
            int z = (int) Math.floor(camZ + Math.cos(dir) * distance);
            int y = mc.f_91073_.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x, z);
            mc.f_91074_.f_108617_.m_246623_(String.format(Locale.ROOT,
                    "fill %d %d %d %d %d %d minecraft:iron_block", x - 1, y, z - 1, x + 1, y, z + 1));
            mc.f_91074_.f_108617_.m_246623_(String.format(Locale.ROOT,
                    "setblock %d %d %d minecraft:beacon", x, y + 1, z));
            Initializer.LOGGER.info("REFINE_BENCH beacon at {} {} {} ({} blocks)", x, y + 1, z, distance);
        }
    }

    /**
     * Logs one REFINE_SMART line with the current option values, scale settings, culling, LOD
     * distance and SmartTuner.describe(), taken ten ticks before steady measurement.
     */
    private static void logSmart(Minecraft mc) {
        net.minecraft.client.Options options = mc.f_91066_;
        Initializer.LOGGER.info(String.format(Locale.ROOT,
                "REFINE_SMART rd=%d sim=%d graphics=%s particles=%s clouds=%s ao=%d blend=%d shadows=%s entity=%.0f%% mip=%d scale=%.0f%% taau=%s fxaa=%s sharpen=%d aniso=%s culling=%d lod=%d | %s",
                options.m_231984_().m_231551_(), options.m_232001_().m_231551_(),
                options.m_232060_().m_231551_(), options.m_231929_().m_231551_(),
                options.m_232050_().m_231551_(),
                dev.refine.Initializer.CONFIG.ambientOcclusion,
                options.m_232121_().m_231551_(), options.m_231818_().m_231551_(),
                options.m_232018_().m_231551_() * 100.0,
                options.m_232119_().m_231551_(),
                dev.refine.refine.scale.RefineScale.currentScale() * 100f,
                dev.refine.refine.scale.RefineScale.temporal,
                dev.refine.refine.scale.RefineScale.fxaa,
                dev.refine.refine.scale.RefineScale.sharpenPercent,
                dev.refine.vulkan.texture.SamplerManager.anisotropy,
                Initializer.CONFIG.advCulling,
                dev.refine.refine.lod.LodSystem.distanceChunks,
                dev.refine.refine.smart.SmartTuner.describe()));
    }

    
    /**
     * Starts a new measurement window: zeroes the per-phase counters and snapshots every
     * cumulative counter that report() later subtracts. lastFrameNs is set to 0 so the gap across
     * the phase change is not sampled.
     */
    private static void begin() {
        measuring = true;
        frameCount = 0;
        lastFrameNs = 0;
        phaseStartNs = System.nanoTime();
        nearReadyNs = 0;
        visitedNear = 0;
        maxUploads = 0;
        maxQueued = 0;
        holeFrames = 0;
        lastBusyNs = 0;
        holeInfo.setLength(0);
        buildsAtStart = BuildTask.BUILDS.get();
        buildNanosAtStart = BuildTask.BUILD_NANOS.get();
        gcCountAtStart = gcCount();
        gcMsAtStart = gcMs();
        // Allocation is tracked for the thread calling begin(), and report() reads the same
        // calling thread.
        renderAllocAtStart = threadAllocated(Thread.currentThread().getId());
        allAllocAtStart = allAllocated();
        spikes = spikesWithGc = 0; lastGcCount = gcCount();
        java.util.Arrays.fill(topSpikeNs, 0L);
        lodSamplesAtStart = LodSystem.generatedSamples();
        long[] lod = lodWorkers();
        lodCpuAtStart = lod[0];
        lodAllocAtStart = lod[1];
        uboWritesAtStart = dev.refine.vulkan.shader.UboCache.uboWrites;
        uboReusedAtStart = dev.refine.vulkan.shader.UboCache.uboReused;
        bindsAtStart = dev.refine.vulkan.shader.UboCache.bindsRecorded;
        bindsSkippedAtStart = dev.refine.vulkan.shader.UboCache.bindsSkipped;
        setsUpdatedAtStart = dev.refine.vulkan.shader.UboCache.setsUpdated;
        setsReusedAtStart = dev.refine.vulkan.shader.UboCache.setsReused;
    }

    /**
     * Sums CPU time and allocated bytes over live threads whose name starts with "ReFine LOD #",
     * clamping the -1 that unsupported measurements return to 0. A worker that exits during a
     * phase drops out of the later sum.
     */
    private static long[] lodWorkers() {
        long cpu = 0, alloc = 0;
        java.lang.management.ThreadMXBean mx = java.lang.management.ManagementFactory.getThreadMXBean();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.getName().startsWith("ReFine LOD #")) continue;
            cpu += Math.max(0L, mx.getThreadCpuTime(thread.getId()));
            alloc += Math.max(0L, threadAllocated(thread.getId()));
        }
        return new long[]{cpu, alloc};
    }

    /**
     * Total collection count over all collectors; collectors reporting -1 are counted as 0.
     */
    private static long gcCount() {
        long n = 0;
        for (java.lang.management.GarbageCollectorMXBean gc : java.lang.management.ManagementFactory.getGarbageCollectorMXBeans())
            n += Math.max(0L, gc.getCollectionCount());
        return n;
    }

    /**
     * Same sum for accumulated collection time in milliseconds.
     */
    private static long gcMs() {
        long n = 0;
        for (java.lang.management.GarbageCollectorMXBean gc : java.lang.management.ManagementFactory.getGarbageCollectorMXBeans())
            n += Math.max(0L, gc.getCollectionTime());
        return n;
    }

    /**
     * Per-thread allocation needs the com.sun.management extension of ThreadMXBean; without it the
     * result is 0 and allocation figures read as zero.
     */
    private static long threadAllocated(long id) {
        return java.lang.management.ManagementFactory.getThreadMXBean()
                instanceof com.sun.management.ThreadMXBean bean ? bean.getThreadAllocatedBytes(id) : 0;
    }

    /**
     * Sums allocated bytes over the threads alive at the call, so bytes from threads that ended
     * during a phase are not included in the difference.
     */
    private static long allAllocated() {
        if (java.lang.management.ManagementFactory.getThreadMXBean()
                instanceof com.sun.management.ThreadMXBean bean) {
            long n = 0;
            for (long v : bean.getThreadAllocatedBytes(bean.getAllThreadIds())) n += Math.max(0L, v);
            return n;
        }
        return 0;
    }

    // stoppe le joueur et le téléporte à la position/orientation de la caméra du bench.
    private static void park(Minecraft mc) {
        if (mc.f_91074_ == null) return;
        // Velocity is zeroed before the teleport so no leftover motion carries the player away
        // from the pose; x and z are sent with two decimals, y and the angles with one.
        mc.f_91074_.m_20334_(0, 0, 0);
        mc.f_91074_.f_108617_.m_246623_(String.format(Locale.ROOT,
                "tp @s %.2f %.1f %.2f %.1f %.1f", camX, camY, camZ, yaw, pitch));
    }

    
    /**
     * Counts uncompiled sections around the camera section among those the renderer reached in its
     * last frame, and rebuilds holeInfo and visitedNear on the way. Returns 0 without touching
     * them when there is no section grid.
     */
    private static int missingNearSections(Minecraft mc, int radius) {
        WorldRenderer renderer = WorldRenderer.getInstance();
        SectionGrid grid = renderer.getSectionGrid();
        if (grid == null) return 0;
        short frame = renderer.getLastFrame();

        Camera camera = mc.f_91063_.m_109153_();
        Vector3f look = camera.m_253058_();
        Vec3 eye = camera.m_90583_();
        BlockPos pos = camera.m_90588_();
        // Shifting by 4 floors block coordinates to section coordinates, negatives included.
        int cx = pos.m_123341_() >> 4;
        int cy = pos.m_123342_() >> 4;
        int cz = pos.m_123343_() >> 4;

        int missing = 0;
        int minY = mc.f_91073_.m_151560_();
        int maxY = mc.f_91073_.m_151561_() - 1;
        visitedNear = 0;
        holeInfo.setLength(0);

        for (int sx = cx - radius; sx <= cx + radius; sx++) {
            for (int sz = cz - radius; sz <= cz + radius; sz++) {
                // Vertically the scan covers two sections below the camera section to one above
                // it, clamped to m_151560_ and m_151561_ minus 1.
                for (int sy = Math.max(minY, cy - 2); sy <= Math.min(maxY, cy + 1); sy++) {
                    RenderSection section = grid.getSectionAtBlockPos(
                            new BlockPos(sx * 16 + 8, sy * 16 + 8, sz * 16 + 8));
                    // Sections missing from the grid or not reached in the renderer's last frame
                    // are ignored, so culled sections never count as holes.
                    if (section == null || section.getLastFrame() != frame) continue;
                    // skip sections farther than 20 blocks that lie outside the view cone
                    double vx = sx * 16 + 8 - eye.f_82479_;
                    double vy = sy * 16 + 8 - eye.f_82480_;
                    double vz = sz * 16 + 8 - eye.f_82481_;
                    double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
                    // Sections within 20 blocks are always checked; farther ones need a
                    // view-direction cosine of at least 0.6. Example: a centre 30 blocks straight
                    // behind has cosine -1 and is skipped, one 10 blocks behind is kept.
                    if (len > 20 && (vx * look.x + vy * look.y + vz * look.z) / len < 0.6) continue;
                    visitedNear++;
                    if (!section.isCompiled()) {
                        missing++;
                        // The length is checked before each append, so the text may exceed 400
                        // characters by one entry.
                        if (holeInfo.length() < 400)
                            holeInfo.append(String.format(Locale.ROOT,
                                    " [%d,%d,%d dirty=%s ready=%s]",
                                    sx, sy, sz, section.isDirty(),
                                    ChunkStatusMap.INSTANCE.chunkRenderReady(sx, sz)));
                    }
                }
            }
        }
        return missing;
    }

    
    private static void report(String name, boolean streaming) {
        // Measuring stops first so frames taken while formatting and logging are not sampled.
        measuring = false;
        long[] sorted = java.util.Arrays.copyOf(frames, frameCount);
        java.util.Arrays.sort(sorted);
        double mean = 0;
        for (long v : sorted) mean += v;
        // Mean is in milliseconds and is 0 for an empty phase, as are the percentiles and worst.
        mean = sorted.length > 0 ? mean / sorted.length / 1e6 : 0;
        double p50 = pct(sorted, 0.50);
        double p99 = pct(sorted, 0.99);
        double p999 = pct(sorted, 0.999);
        double worst = sorted.length > 0 ? sorted[sorted.length - 1] / 1e6 : 0;

        // Phase duration runs from begin() to now and is the divisor of the process-wide
        // allocation rate.
        double seconds = (System.nanoTime() - phaseStartNs) / 1e9;
        double renderKBf = sorted.length > 0
                ? (threadAllocated(Thread.currentThread().getId()) - renderAllocAtStart) / 1024.0
                        / sorted.length : 0;
        double allMBs = seconds > 0 ? (allAllocated() - allAllocAtStart) / (1024.0 * 1024.0) / seconds : 0;

        // Per-phase GC and allocation telemetry.
        //   gc    = garbage collections during the phase
        //   gcMs  = total time spent in those collections
        //   renderKBperFrame = bytes allocated by the render thread per frame.
        //   allocMBs  = process-wide allocation rate (all threads).
        String base = String.format(Locale.ROOT,
                "REFINE_BENCH %s %s frames=%d meanMs=%.3f p50=%.3f p99=%.3f p999=%.3f worst=%.2f"
                        + " gc=%d gcMs=%d renderKBperFrame=%.1f allocMBs=%.0f",
                label, name, sorted.length, mean, p50, p99, p999, worst,
                gcCount() - gcCountAtStart, gcMs() - gcMsAtStart,
                renderKBf, allMBs);
        // Spike counters: frames over 8ms in the phase.
        base += String.format(Locale.ROOT, " spikes8ms=%d withGc=%d top:%s",
                spikes, spikesWithGc, topSpikes());
        // Per-frame UboCache counters.
        if (sorted.length > 0) {
            base += String.format(Locale.ROOT,
                    " uboNew=%.1f uboReused=%.1f binds=%.1f bindsSkipped=%.1f setsUpdated=%.1f setsReused=%.1f",
                    (double) (dev.refine.vulkan.shader.UboCache.uboWrites     - uboWritesAtStart)     / sorted.length,
                    (double) (dev.refine.vulkan.shader.UboCache.uboReused     - uboReusedAtStart)     / sorted.length,
                    (double) (dev.refine.vulkan.shader.UboCache.bindsRecorded - bindsAtStart)         / sorted.length,
                    (double) (dev.refine.vulkan.shader.UboCache.bindsSkipped  - bindsSkippedAtStart)  / sorted.length,
                    (double) (dev.refine.vulkan.shader.UboCache.setsUpdated   - setsUpdatedAtStart)  / sorted.length,
                    (double) (dev.refine.vulkan.shader.UboCache.setsReused    - setsReusedAtStart)   / sorted.length);
        }
        long lodSamples = LodSystem.generatedSamples() - lodSamplesAtStart;
        if (lodSamples > 0) {
            long[] lod = lodWorkers();
            base += String.format(Locale.ROOT, " lodSamples=%d lodUsPerSample=%.1f lodKBperSample=%.1f",
                    lodSamples,
                    (lod[0] - lodCpuAtStart) / 1000.0 / lodSamples,
                    (lod[1] - lodAllocAtStart) / 1024.0 / lodSamples);
        }

        if (!streaming) {
            Initializer.LOGGER.info(base);
            return;
        }
        // The remaining fields are only computed for streaming phases; each time field is measured
        // from phase start.
        long builds = BuildTask.BUILDS.get() - buildsAtStart;
        double buildMs = (BuildTask.BUILD_NANOS.get() - buildNanosAtStart) / 1e6;
        double busyMs = lastBusyNs > phaseStartNs ? (lastBusyNs - phaseStartNs) / 1e6 : 0;
        // nearReadyMs and doneMs are -1 when never reached; doneMs also needs at least one build
        // and a last build end after phase start.
        double nearMs = nearReadyNs != 0 ? (nearReadyNs - phaseStartNs) / 1e6 : -1;
        double doneMs = builds != 0 && BuildTask.LAST_BUILD_END > phaseStartNs
                ? (BuildTask.LAST_BUILD_END - phaseStartNs) / 1e6
                : -1;
        Initializer.LOGGER.info(String.format(Locale.ROOT,
                "%s doneMs=%.0f nearReadyMs=%.0f busyMs=%.0f builds=%d msPerBuild=%.3f holeFrames=%d maxQueued=%d maxUploads=%d holesAtEnd:%s",
                base, doneMs, nearMs, busyMs, builds,
                builds > 0 ? buildMs / builds : 0,
                holeFrames, maxQueued, maxUploads, holeInfo));
    }

    /**
     * Nearest-rank percentile in milliseconds: index ceil(n * p) - 1, capped at n - 1. Example: 10
     * frames with p 0.5 give index 4, the fifth smallest; p 0.99 gives index 9, the worst frame.
     */
    private static double pct(long[] sorted, double p) {
        if (sorted.length == 0) return 0;
        return sorted[(int) Math.min(sorted.length - 1, Math.ceil(sorted.length * p) - 1)] / 1e6;
    }

    /**
     * Logs one profile line with each partial result's value and allocation in KB, read from the
     * main profiler after the steady window.
     */
    private static void reportProfiler() {
        Profiler.ProfilerResults results = Profiler.getMainProfiler().getProfilerResults();
        StringBuilder s = new StringBuilder("REFINE_BENCH " + label + " profile");
        for (Profiler.Result result : results.getPartialResults())
            s.append(String.format(Locale.ROOT, " %s=%.3f(%.1fKB)", result.name, result.value, result.allocKB));
        Initializer.LOGGER.info(s.toString());
    }
}
