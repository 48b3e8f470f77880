/*
 * Runs a self-driving client benchmark as a state machine. Client tick events step through the
 * states, and render frame events record frame times and steer the camera. register arms both
 * listeners only when the xbench property is set. onTick then waits for the title screen, loads
 * the world, warms up, and for each column applies settings through begin. It waits in SETTLE
 * until loading quiets and runs each configured motion in MEASURE. onFrame fills the shared frames
 * buffer and sets measureDone; the next tick reads that flag, calls report, and moves on to the
 * next motion, the next column or finish.
 */
package dev.refine.xbench;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * Automated benchmark. Loads a world, steps through a list of settings
 * columns, waits for the asynchronous world loading to settle while
 * turning the camera, measures the frame-time distribution and logs one
 * XBENCH line per column (and motion).
 */
public final class CrossBench {

    /** hook run once the world has loaded, before the warm-up */
    public static Runnable prepare = () -> {};

    /** returns true when it handled the column itself */
    public static java.util.function.Predicate<String> custom = c -> false;

    /** optional per-column diagnostic text appended to the summary line */
    public static Supplier<String> extra = () -> "";

    /** (column, frames) called when a measurement starts (-1) or ends */
    public static BiConsumer<String, Integer> measured = (c, n) -> {};

    private static final org.apache.logging.log4j.Logger LOG =
        org.apache.logging.log4j.LogManager.getLogger("XBench");

    /**
     * With the default MEASURE of 3, a turn measurement lasts 3 × 8 = 24 seconds, and the default
     * SETTLE_MAX of 8 forces measuring after 64 seconds.
     */
    private static final double TURN = 8.0;                 // seconds per 360-degree turn
    private static final int SETTLE_MIN = 2;                // turns before an idle renderer counts as settled
    private static final int MEASURE = 3;                   // turns measured after settling
    /**
     * Read once, when the class is initialised; without the property it is 8.
     */
    private static final int SETTLE_MAX = Integer.getInteger("xbench.settleMax", 8); // turns after which measuring starts even while still loading

    /**
     * A '+' in the property stands for a space, so "my+world" opens "my world".
     */
    private static final String WORLD = System.getProperty("xbench.world", "refine_selftest").replace('+', ' ');
    private static final boolean SAVED_PITCH = "saved".equals(System.getProperty("xbench.pitch"));
    /**
     * When the property is "saved", this 10 is not used, because the pitch is read from the player
     * at world load instead. Any other value must parse as a float, or class initialisation fails.
     */
    private static final float PITCH = SAVED_PITCH ? 10f : Float.parseFloat(System.getProperty("xbench.pitch", "10"));
    /**
     * An empty property splits into one empty string, which the blank check in WAIT_WORLD skips.
     */
    private static final String[] COMMANDS = System.getProperty("xbench.commands", "").split(";");
    private static float basePitch = 10f;

    private static enum Phase { WAIT_TITLE, WAIT_WORLD, WARM, SETTLE, MEASURE, DONE }

    private static Phase phase = Phase.WAIT_TITLE;
    private static String label;
    private static List<String> columns;
    private static int column;
    /**
     * Counts client ticks since the last next() call; begin does not reset it.
     */
    private static int ticks;
    /**
     * Clock origin, from System.nanoTime, for both settling and measuring; elapsed time from it
     * drives the camera angle.
     */
    private static long phaseStartNs;
    /**
     * Set on the first START frame of SETTLE, so the first gap it yields can be huge; that frame
     * falls in SETTLE and is never recorded.
     */
    private static long lastFrameNs;
    private static long lastBusyNs;
    private static float baseYaw;

    /**
     * Frame times in milliseconds, 2^18 entries; once full, later frames of the same measurement
     * are dropped. At 1000 fps a 24 s turn fills only 24000 of them.
     */
    private static final float[] frames = new float[262144];
    private static int frameCount;

    // Camera motions to measure per column, selected with the
    // xbench.motion property (default: turn):
    //   static : steps through the four cardinal directions, holding each
    //   turn   : 360-degree turn every TURN seconds
    //   flick  : 360-degree turn every 2 seconds
    //   fly    : forward flight along the start yaw (flyturn also turns)
    //   orbit  : full revolution around the xbench.orbit point, facing it
    //   shots  : no measurement; per-column screenshots from the VIEWS
    //            viewpoints
    private static boolean shotPending;
    /**
     * Set from onFrame or shots, and read and cleared in onTick, which then reports and advances.
     */
    private static boolean measureDone;

    // comma-separated motions measured per column; anything but a single
    // "turn" labels the result lines column/motion
    private static final List<String> MOTIONS =
        List.of(System.getProperty("xbench.motion", "turn").split(","));
    /**
     * Index into MOTIONS; onFrame has a local of the same name, hence its CrossBench.motion
     * qualifier.
     */
    private static int motion;
    /**
     * Highest whole turn already checked in SETTLE, so the settle test runs once per turn
     * boundary.
     */
    private static int checkedTurns;

    /**
     * Kept so finish can log every summary line again as one block.
     */
    private static final List<String> results = new ArrayList<>();

    /** true while asynchronous world loading keeps the renderer busy */
    public static BooleanSupplier busy = () -> {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        net.minecraft.client.renderer.chunk.ChunkRenderDispatcher dispatcher = mc.f_91060_.m_173015_();
        // A null dispatcher counts as idle; otherwise the renderer is busy if the first check
        // fails or the count is positive.
        return dispatcher != null && (!dispatcher.m_112732_() || dispatcher.m_173712_() > 0);
    };

    private CrossBench() {
    }

    /**
     * Without a non-blank xbench property, no listener is added and the benchmark never starts.
     * Columns default to low, medium, high and max.
     */
    public static void register() {
        label = System.getProperty("xbench");
        if (label == null || label.isBlank()) {
            return;
        }
        columns = List.of(System.getProperty("xbench.columns", "low,medium,high,max").split(","));
        LOG.info("XBENCH armed {} columns {}", label, columns);
        MinecraftForge.EVENT_BUS.addListener(CrossBench::onTick);
        MinecraftForge.EVENT_BUS.addListener(CrossBench::onFrame);
    }

    /**
     * The custom predicate gets the first say; if it returns true, no built-in setting is touched.
     * Unknown names, and a "lod" column with no positive number, throw, and begin then skips that
     * column.
     */
    private static void apply(net.minecraft.client.Minecraft mc, String column) {
        if (custom.test(column)) {
            return;
        }
        net.minecraft.client.Options options = mc.f_91066_;
        int rd;
        final boolean fancy;
        final boolean ao;
        net.minecraft.client.CloudStatus clouds;
        final net.minecraft.client.ParticleStatus particles;
        final boolean entShadows;
        final int mipmaps;
        // "lodN" columns ("lod12", "lod20:12") use the max preset with
        // render distance N
        int lodMax = column.startsWith("lod") ? Integer.parseInt(column.substring(3).split(":")[0]) : -1;
        switch (lodMax > 0 ? "max" : column) {
            case "low" -> {
                rd = 8; fancy = false; ao = false; clouds = net.minecraft.client.CloudStatus.OFF;
                particles = net.minecraft.client.ParticleStatus.DECREASED; entShadows = false; mipmaps = 0;
            }
            case "medium" -> {
                rd = 12; fancy = false; ao = true; clouds = net.minecraft.client.CloudStatus.FAST;
                particles = net.minecraft.client.ParticleStatus.DECREASED; entShadows = true; mipmaps = 1;
            }
            case "high" -> {
                rd = 16; fancy = true; ao = true; clouds = net.minecraft.client.CloudStatus.FANCY;
                particles = net.minecraft.client.ParticleStatus.ALL; entShadows = true; mipmaps = 2;
            }
            case "max" -> {
                rd = 32; fancy = true; ao = true; clouds = net.minecraft.client.CloudStatus.FANCY;
                particles = net.minecraft.client.ParticleStatus.ALL; entShadows = true; mipmaps = 2;
            }
            default -> throw new IllegalArgumentException("unknown column " + column);
        }
        // A lod column keeps the max preset but replaces its 32 with N.
        if (lodMax > 0) {
            rd = lodMax;
        }
        // Applied after the preset, so it overrides the clouds of every column.
        if (Boolean.getBoolean("xbench.noClouds")) {
            clouds = net.minecraft.client.CloudStatus.OFF;
        }
        options.m_231984_().m_231514_(rd);
        // Capped at 12 whatever the preset: the max column writes 32 above but 12 here.
        options.m_232001_().m_231514_(Math.min(rd, 12));
        options.m_232060_().m_231514_(fancy ? net.minecraft.client.GraphicsStatus.FANCY : net.minecraft.client.GraphicsStatus.FAST);
        options.m_232070_().m_231514_(ao);
        options.m_232050_().m_231514_(clouds);
        options.m_231929_().m_231514_(particles);
        options.m_231818_().m_231514_(entShadows);
        options.m_232119_().m_231514_(mipmaps);
        options.m_232018_().m_231514_(1.0);
        // Called once, after all options are written.
        mc.f_91060_.m_109818_();
    }

    private static void onTick(TickEvent.ClientTickEvent event) {
        // Only END is handled, so each client tick is counted once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        ticks++;
        switch (phase) {
            case WAIT_TITLE -> {
                // The title screen must have been shown for more than 60 ticks before the world is
                // opened.
                if (mc.f_91080_ instanceof net.minecraft.client.gui.screens.TitleScreen && mc.m_91265_() == null && ticks > 60) {
                    long window = mc.m_91268_().m_85439_();
                    // a maximized window would render at the monitor's
                    // size; pin a deterministic frame
                    if (org.lwjgl.glfw.GLFW.glfwGetWindowAttrib(window, org.lwjgl.glfw.GLFW.GLFW_MAXIMIZED) != 0) {
                        org.lwjgl.glfw.GLFW.glfwRestoreWindow(window);
                    }
                    // A fixed window size keeps resolution the same between runs.
                    org.lwjgl.glfw.GLFW.glfwSetWindowSize(window, 1920, 1009);
                    mc.f_91066_.f_92126_ = false;
                    mc.m_231466_().m_233133_(mc.f_91080_, WORLD);
                    next(Phase.WAIT_WORLD);
                }
            }
            case WAIT_WORLD -> {
                // All three conditions must hold at once before in-world settings are written.
                if (mc.f_91073_ != null && mc.f_91074_ != null && mc.f_91080_ == null) {
                    mc.f_91066_.f_92062_ = true;
                    mc.f_91066_.f_92063_ = false;
                    mc.f_91066_.m_232119_().m_231514_(4);
                    mc.f_91066_.m_231817_().m_231514_(false);
                    mc.m_91268_().m_85409_(false);
                    mc.f_91066_.m_232035_().m_231514_(260);
                    // The same 260 goes both to the option and to the window.
                    mc.m_91268_().m_85380_(260);
                    prepare.run();
                    // Read after prepare runs, so a yaw set by prepare becomes the base of every
                    // motion.
                    baseYaw = mc.f_91074_.m_146908_();
                    basePitch = SAVED_PITCH ? mc.f_91074_.m_146909_() : PITCH;
                    for (String command : COMMANDS) {
                        if (!command.isBlank()) {
                            // Each command is trimmed and its '+' turned into spaces, so
                            // "time+set+day" is sent as "time set day".
                            mc.f_91074_.f_108617_.m_246623_(command.trim().replace('+', ' '));
                        }
                    }
                    next(Phase.WARM);
                }
            }
            case WARM -> {
                // 200 ticks after the world appears, which is 10 seconds at the standard 20 ticks
                // per second.
                if (ticks >= 200) {
                    begin(mc, 0);
                }
            }
            case SETTLE -> {
                long now = System.nanoTime();
                if (busy.getAsBoolean() || mc.m_91265_() != null) {
                    // Refreshed on every busy tick; the settle test measures idle time from the
                    // last refresh.
                    lastBusyNs = now;
                }
                // Whole turns since the phase began: 17.5 s / 8 = 2.19, floored to 2.
                int turns = (int) Math.floor((now - phaseStartNs) / 1e9 / TURN);
                if (turns > checkedTurns) {
                    checkedTurns = turns;
                    // settled = no busy renderer and no overlay for the
                    // last second; the SETTLE_MIN floor keeps a momentarily
                    // empty queue early on from ending the settle phase
                    boolean settled = (now - lastBusyNs) / 1e9 >= 1.0 && mc.m_91265_() == null;
                    // With the defaults, an idle renderer at turn 2 starts measuring. Otherwise
                    // the test repeats at turns 3 through 7, and turn 8 forces the start.
                    if ((turns >= SETTLE_MIN && settled) || turns >= SETTLE_MAX) {
                        // restart the clock at the last whole turn
                        phaseStartNs += (long) (turns * TURN * 1e9);
                        frameCount = 0;
                        measureDone = false;
                        // Requests one default screenshot, named after the label and column, on
                        // the first measured frame of each column.
                        shotPending = true;
                        motion = 0;
                        phase = Phase.MEASURE;
                        // A frame count of -1 marks the start of a measurement.
                        measured.accept(name(), -1);
                        LOG.info("XBENCH {} {} settled after {} turns{}",
                            label, columns.get(column), turns, settled ? "" : " (still loading)");
                    }
                }
            }
            case MEASURE -> {
                if (measureDone) {
                    // Reported before motion or column change, so name() still names the finished
                    // measurement.
                    report(mc);
                    if (motion + 1 < MOTIONS.size()) {
                        home(mc);
                        motion++;
                        // Later motions of a column start at once, without another settle.
                        phaseStartNs = System.nanoTime();
                        frameCount = 0;
                        measureDone = false;
                        measured.accept(name(), -1);
                    } else if (column + 1 < columns.size()) {
                        begin(mc, column + 1);
                    } else {
                        finish(mc);
                    }
                }
            }
            default -> { }
        }
        // keep the player from drifting horizontally while settling and
        // measuring
        if (mc.f_91074_ != null && (phase == Phase.SETTLE || phase == Phase.MEASURE)) {
            mc.f_91074_.m_20334_(0, mc.f_91074_.m_20184_().f_82480_, 0);
        }
    }

    // start position captured on the first call and restored on every
    // later one, so no movement accumulates across columns and motions
    private static double homeX = Double.NaN, homeY, homeZ;
    private static boolean homeFlying;

    /**
     * The first call only records position and flying state and moves nothing. Later calls restore
     * them, set the same coordinates into the extra position fields, reset yaw and pitch to the
     * base values, and clear flyX so the next fly motion takes a fresh start point.
     */
    private static void home(net.minecraft.client.Minecraft mc) {
        if (mc.f_91074_ == null) {
            return;
        }
        if (Double.isNaN(homeX)) {
            homeX = mc.f_91074_.m_20185_();
            homeY = mc.f_91074_.m_20186_();
            homeZ = mc.f_91074_.m_20189_();
            homeFlying = mc.f_91074_.m_150110_().f_35935_;
            return;
        }
        mc.f_91074_.m_150110_().f_35935_ = homeFlying;
        mc.f_91074_.m_6034_(homeX, homeY, homeZ);
        mc.f_91074_.f_19854_ = mc.f_91074_.f_19790_ = homeX;
        mc.f_91074_.f_19855_ = mc.f_91074_.f_19791_ = homeY;
        mc.f_91074_.f_19856_ = mc.f_91074_.f_19792_ = homeZ;
        mc.f_91074_.m_146922_(baseYaw);
        mc.f_91074_.f_19859_ = baseYaw;
        mc.f_91074_.m_146926_(basePitch);
        mc.f_91074_.f_19860_ = basePitch;
        flyX = Double.NaN;
    }

    /**
     * Order matters: home first, then settings, then the SETTLE clock. A column that throws is
     * skipped by recursing into the next one, and a failing last column ends the run through
     * finish.
     */
    private static void begin(net.minecraft.client.Minecraft mc, int index) {
        home(mc);
        column = index;
        try {
            apply(mc, columns.get(index));
        } catch (Throwable t) {
            LOG.error("XBENCH {} could not apply {}", label, columns.get(index), t);
            // A column whose settings cannot be applied is skipped, not measured under the previous column's.
            if (index + 1 < columns.size()) begin(mc, index + 1);
            else finish(mc);
            return;
        }
        phase = Phase.SETTLE;
        // lastBusyNs starts at now, so settling needs at least one idle second counted from here.
        phaseStartNs = lastBusyNs = System.nanoTime();
        checkedTurns = 0;
        // Logs the value read back from the option, which shows the value actually in effect.
        LOG.info("XBENCH {} {} applied: rd {}", label, columns.get(index), mc.f_91066_.m_231984_().m_231551_());
    }

    private static void onFrame(TickEvent.RenderTickEvent event) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // END frames only take screenshots; START frames do timing and camera work.
        if (event.phase == TickEvent.Phase.END) {
            if (shotPending && phase == Phase.MEASURE) {
                shotPending = false;
                try (com.mojang.blaze3d.platform.NativeImage image =
                        net.minecraft.client.Screenshot.m_92279_(mc.m_91385_())) {
                    java.nio.file.Path dir = mc.f_91069_.toPath().resolve("screenshots").resolve("xbench");
                    java.nio.file.Files.createDirectories(dir);
                    String name = (shotName != null ? shotName : label + "_" + columns.get(column))
                        .replace(':', '-').replace("=", "");
                    image.m_85066_(dir.resolve(name + ".png"));
                    shotName = null;
                    // Makes the next START frame's delta zero, so the capture time is not counted
                    // as a frame.
                    shotTaken = true;
                } catch (Throwable t) {
                    LOG.error("XBENCH screenshot failed", t);
                }
            }
            return;
        }
        if (phase != Phase.SETTLE && phase != Phase.MEASURE) {
            return;
        }
        long now = System.nanoTime();
        // Milliseconds since the previous START frame.
        double dt = (now - lastFrameNs) / 1e6;
        lastFrameNs = now;
        if (shotTaken) {
            shotTaken = false;
            dt = 0;
        }
        double t = (now - phaseStartNs) / 1e9;
        // While settling, the camera always turns, whatever motions are configured.
        String motion = phase == Phase.MEASURE ? MOTIONS.get(CrossBench.motion) : "turn";
        if (phase == Phase.MEASURE && motion.equals("shots")) {
            shots(mc, t);
            return;
        }
        // Seconds per motion: flick 8, fly, static, orbit and flyturn 20, and turn 24.
        double length = switch (motion) {
            case "flick" -> 8;
            case "fly", "static", "orbit", "flyturn" -> 20;
            default -> MEASURE * TURN;
        };
        if (phase == Phase.MEASURE && motion.equals("orbit")) {
            if (t >= length) {
                measureDone = true;
                return;
            }
            // The t > 0 and zero-delta checks drop the first frame and the frame after a
            // screenshot.
            if (t > 0 && dt > 0 && frameCount < frames.length) {
                frames[frameCount++] = (float) dt;
                frame.run();
            }
            // Passes a fraction from 0 to 1, one revolution over 20 seconds.
            orbit(mc, t / length);
            return;
        }
        if (phase == Phase.MEASURE) {
            // static: the view steps through the four cardinal
            // directions, five seconds each; the first second after each
            // step is not counted, and the directional breakdown shows
            // where a cost comes from
            boolean count = motion.equals("static") ? (t % 5.0) >= 1.0 : true;
            if (t >= length) {
                measureDone = true;
                // Clamped so the final camera pose is exactly the end of the motion; a turn at 24
                // s gives 3 whole turns and faces the base yaw.
                t = length;
            } else if (t > 0 && dt > 0 && count && frameCount < frames.length) {
                frames[frameCount++] = (float) dt;
                if (motion.equals("static")) {
                    // Direction index, 0 to 3: t = 12 gives 2.
                    int d = (int) Math.min(3, t / 5.0);
                    dirMs[d] += dt;
                    dirN[d]++;
                }
                // Runs only for frames actually stored.
                frame.run();
            }
        }
        if (mc.f_91074_ != null) {
            double phaseTurns = switch (motion) {
                case "fly" -> 0.0;
                case "flick" -> t / 2.0;
                // Quarter-turn steps: t = 12 gives floor(2.4) × 0.25 = 0.5, or 180 degrees.
                case "static" -> Math.floor(t / 5.0) * 0.25;
                default -> t / TURN;
            };
            // Only the fractional turn is used: 1.25 turns gives 90 degrees past the base.
            float yaw = baseYaw + (float) ((phaseTurns - Math.floor(phaseTurns)) * 360.0);
            mc.f_91074_.m_146922_(yaw);
            mc.f_91074_.f_19859_ = yaw;
            mc.f_91074_.m_146926_(basePitch);
            mc.f_91074_.f_19860_ = basePitch;
            // Matches both fly and flyturn; flyturn also turns, through the default branch above.
            if (phase == Phase.MEASURE && motion.startsWith("fly")) {
                // forward flight at FLY_SPEED blocks/s along the start yaw,
                // 30 blocks above the start position
                if (Double.isNaN(flyX)) {
                    flyX = mc.f_91074_.m_20185_();
                    flyY = mc.f_91074_.m_20186_() + 30;
                    flyZ = mc.f_91074_.m_20189_();
                }
                double rad = Math.toRadians(baseYaw);
                double dist = t * FLY_SPEED;
                double x = flyX - Math.sin(rad) * dist;
                // Yaw 0 moves along +z. At the default 10.9 blocks/s, 20 s covers 218 blocks.
                double z = flyZ + Math.cos(rad) * dist;
                mc.f_91074_.m_150110_().f_35935_ = true;
                mc.f_91074_.m_6034_(x, flyY, z);
                mc.f_91074_.f_19854_ = mc.f_91074_.f_19790_ = x;
                mc.f_91074_.f_19855_ = mc.f_91074_.f_19791_ = flyY;
                mc.f_91074_.f_19856_ = mc.f_91074_.f_19792_ = z;
            }
        }
    }

    // viewpoints for the screenshot sweep, relative to the start
    // position; each is held for SHOT_HOLD seconds
    private static final float[][] VIEWS = {
        // yaw offset, pitch, height above the start position
        {0, 8, 0},
        {90, 8, 0},
        {180, 8, 0},
        {270, 8, 0},
        {0, 30, 40},
        {135, 25, 40},
        {45, 2, 0},
        {225, 2, 0},
    };
    /**
     * Eight views × 3 seconds gives a 24 second sweep.
     */
    private static final double SHOT_HOLD = 3.0;
    private static int shotsTaken;
    private static double shotX = Double.NaN, shotY, shotZ;
    private static String shotName;
    private static boolean shotTaken;

    /**
     * Holds each view for SHOT_HOLD seconds, with t = 7.8 giving view 2. After the last view it
     * puts the player back at the captured start and clears that start for the next column.
     */
    private static void shots(net.minecraft.client.Minecraft mc, double t) {
        if (mc.f_91074_ == null) {
            return;
        }
        if (Double.isNaN(shotX)) {
            shotX = mc.f_91074_.m_20185_();
            shotY = mc.f_91074_.m_20186_();
            shotZ = mc.f_91074_.m_20189_();
            shotsTaken = 0;
        }
        int view = (int) (t / SHOT_HOLD);
        if (view >= VIEWS.length) {
            mc.f_91074_.m_6034_(shotX, shotY, shotZ);
            shotX = Double.NaN;
            measureDone = true;
            return;
        }
        float[] v = VIEWS[view];
        float yaw = baseYaw + v[0];
        mc.f_91074_.m_150110_().f_35935_ = true;
        mc.f_91074_.m_6034_(shotX, shotY + v[2], shotZ);
        mc.f_91074_.f_19854_ = mc.f_91074_.f_19790_ = shotX;
        mc.f_91074_.f_19855_ = mc.f_91074_.f_19791_ = shotY + v[2];
        mc.f_91074_.f_19856_ = mc.f_91074_.f_19792_ = shotZ;
        mc.f_91074_.m_146922_(yaw);
        mc.f_91074_.f_19859_ = yaw;
        mc.f_91074_.m_146926_(v[1]);
        mc.f_91074_.f_19860_ = v[1];
        // Fires in the last 0.4 s of a hold; comparing shotsTaken with the view index allows only
        // one capture per view.
        if (t % SHOT_HOLD >= SHOT_HOLD - 0.4 && shotsTaken == view) {
            // one capture per view near the end of its hold, once the
            // view has had time to render
            shotsTaken++;
            // For example label_high_v5; onFrame takes this name and then clears it.
            shotName = label + "_" + columns.get(column) + "_v" + view;
            shotPending = true;
        }
    }

    // full revolution around a fixed world-space point while facing it:
    // x,y,z center, radius, height above the center
    private static final double[] ORBIT = java.util.Arrays.stream(
        System.getProperty("xbench.orbit", "0,80,0,48,24").split(",")).mapToDouble(Double::parseDouble).toArray();

    private static void orbit(net.minecraft.client.Minecraft mc, double frac) {
        if (mc.f_91074_ == null) {
            return;
        }
        // A fraction of 0.25 gives a quarter circle, π/2.
        double a = frac * 2 * Math.PI;
        double cx = ORBIT[0], cy = ORBIT[1], cz = ORBIT[2];
        double x = cx + Math.cos(a) * ORBIT[3];
        double y = cy + ORBIT[4];
        double z = cz + Math.sin(a) * ORBIT[3];
        mc.f_91074_.m_150110_().f_35935_ = true;
        mc.f_91074_.m_6034_(x, y, z);
        mc.f_91074_.f_19854_ = mc.f_91074_.f_19790_ = x;
        mc.f_91074_.f_19855_ = mc.f_91074_.f_19791_ = y;
        mc.f_91074_.f_19856_ = mc.f_91074_.f_19792_ = z;
        // face the center point (eye height included)
        double dx = cx - x, dz = cz - z, dy = cy - (y + mc.f_91074_.m_20192_());
        // Uses the same angle convention as the fly motion, where yaw 0 faces +z.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // Pitch is positive when the centre is below the eye. The default 24-block height at
        // radius 48 gives a little over 26.6 degrees.
        float pitch = (float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        mc.f_91074_.m_146922_(yaw);
        mc.f_91074_.f_19859_ = yaw;
        mc.f_91074_.m_146926_(pitch);
        mc.f_91074_.f_19860_ = pitch;
    }

    private static final double FLY_SPEED = Double.parseDouble(System.getProperty("xbench.flySpeed", "10.9"));
    private static double flyX = Double.NaN, flyY, flyZ;
    /**
     * Per-direction milliseconds and counts for the static motion, cleared after each report.
     */
    private static final double[] dirMs = new double[4];
    private static final int[] dirN = new int[4];

    /** per-frame hook, called for every counted frame; empty stub = no op */
    public static Runnable frame = () -> {};

    /**
     * Sorts a copy of the recorded frames, so the stutter count below still walks them in time
     * order. With 1000 frames, p50 is sorted[500] and p99 is sorted[ceil(990) - 1] = sorted[989].
     * Stutters exceed the larger of twice p50 and 25 ms: a 6 ms median uses 25 ms, a 20 ms median
     * uses 40 ms.
     */
    private static void report(net.minecraft.client.Minecraft mc) {
        int n = frameCount;
        float[] sorted = java.util.Arrays.copyOf(frames, n);
        java.util.Arrays.sort(sorted);
        double sum = 0;
        for (float x : sorted) {
            sum += x;
        }
        double avg = n > 0 ? sum / n : 0;
        double p50 = n > 0 ? sorted[n / 2] : 0;
        double p99 = n > 0 ? sorted[Math.min(n - 1, (int) Math.ceil(0.99 * n) - 1)] : 0;
        int stutters = 0;
        for (int i = 0; i < n; i++) {
            if (frames[i] > Math.max(2 * p50, 25)) {
                stutters++;
            }
        }
        String dirs = "";
        if (MOTIONS.get(motion).equals("static")) {
            StringBuilder sb = new StringBuilder(" dirs=");
            for (int d = 0; d < 4; d++) {
                // Frames per second for each direction, the count × 1000 divided by its
                // milliseconds; an empty direction prints 0.
                sb.append(d > 0 ? "/" : "").append(String.format(java.util.Locale.ROOT, "%.0f", dirN[d] > 0 ? dirN[d] * 1000.0 / dirMs[d] : 0));
            }
            dirs = sb.toString();
        }
        java.util.Arrays.fill(dirMs, 0);
        java.util.Arrays.fill(dirN, 0);
        // Cleared here as well as in home, so a following fly motion recaptures its start.
        flyX = Double.NaN;
        String line = String.format(java.util.Locale.ROOT,
            "XBENCH %s %s frames=%d fps=%.1f low1=%.1f low01=%.1f ms=%.3f p99=%.2f stutters=%d rd=%d%s%s",
            label, name(), n, n > 0 ? n * 1000.0 / sum : 0, low(sorted, 0.01), low(sorted, 0.001), avg, p99, stutters,
            mc.f_91066_.m_193772_(), dirs, extra.get());
        LOG.info(line);
        results.add(line);
        // The real frame count marks the end of the measurement.
        measured.accept(name(), n);
    }

    private static String name() {
        // With motions "turn" the name is just "high"; with "turn,fly" it is "high/turn".
        boolean turnOnly = MOTIONS.size() == 1 && MOTIONS.get(0).equals("turn");
        return turnOnly ? columns.get(column) : columns.get(column) + "/" + MOTIONS.get(motion);
    }

    private static double low(float[] sorted, double frac) {
        int n = sorted.length;
        if (n == 0) {
            return 0;
        }
        // Average fps over the slowest share of frames. With 250 frames, 1% gives floor(2.5) = 2
        // frames, and 0.1% gives 0, raised to 1.
        int k = Math.max(1, (int) Math.floor(n * frac));
        double sum = 0;
        for (int i = n - k; i < n; i++) {
            sum += sorted[i];
        }
        return k * 1000.0 / sum;
    }

    private static void finish(net.minecraft.client.Minecraft mc) {
        // DONE makes onTick fall to its empty branch and onFrame return early.
        phase = Phase.DONE;
        LOG.info("XBENCH {} done", label);
        for (String r : results) {
            LOG.info(r);
        }
        mc.m_91395_();
    }

    private static void next(Phase p) {
        phase = p;
        // Resets the tick counter that WAIT_TITLE and WARM compare against.
        ticks = 0;
    }
}
