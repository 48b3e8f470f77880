package dev.refine.config.gui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;

import dev.refine.Initializer;
import dev.refine.config.Config;
import dev.refine.config.option.Options;
import dev.refine.refine.ReFine;
import dev.refine.refine.bench.BenchPlan;
import dev.refine.refine.bench.BenchResult;
import dev.refine.refine.bench.PresetBenchmark;
import dev.refine.refine.lod.LodSystem;
import dev.refine.refine.scale.RefineScale;
import dev.refine.refine.smart.Smart;
import dev.refine.refine.smart.SmartTuner;
import dev.refine.refine.ui.FrameMeter;
import dev.refine.refine.ui.FrameWindow;
import dev.refine.vulkan.texture.SamplerManager;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLPaths;

import org.lwjgl.glfw.GLFW;

/**
 * Self-driving capture of the settings screens, enabled by the refine.uishots
 * system property. Steps are queued up front and run one per client tick.
 *
 * The window is resized to each requested size and every option page is
 * captured at that size, then the focus, the live search, the category screen,
 * a dependency note and the help popup are captured. Each capture's file name
 * records the window size and the GUI scales.
 */
public final class SettingsShots {
    /** Page order in the settings screen; captures are named after these. */
    private static final String[] PAGES = {"video", "graphics", "horizon", "optimizations", "refine", "other"};

    private record Step(int delay, Runnable action) {}

    private static final ArrayDeque<Step> steps = new ArrayDeque<>();
    private static Path dir;
    private static String capture;
    private static BooleanSupplier hold;
    private static int ticks;
    private static int idle;
    private static int wait;
    private static int pending;
    private static boolean started;
    private static int originalScale;
    private static String originalLanguage;
    /** Frame counting for the counter benchmark; armed by the step sequence. */
    private static volatile boolean counting;
    private static long countedFrames;
    private static long countStartNs;

    private SettingsShots() {
    }

    public static void register() {
        String label = System.getProperty("refine.uishots");
        if (label == null || label.isBlank()) {
            return;
        }
        dir = FMLPaths.GAMEDIR.get().resolve("screenshots").resolve("refine-ui").resolve(label);
        Initializer.LOGGER.info("REFINE_UISHOT armed -> {}", dir);
        MinecraftForge.EVENT_BUS.addListener(SettingsShots::onTick);
        MinecraftForge.EVENT_BUS.addListener(SettingsShots::onFrame);
    }

    private static void onTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (!started) {
            // Start only once the title screen is up with no overlay for a while.
            if (++idle % 100 == 0) {
                Initializer.LOGGER.info("REFINE_UISHOT waiting: screen={} overlay={}", mc.f_91080_,
                        mc.m_91265_());
            }
            // Because of short-circuiting, ticks only advances on ticks where the title screen is
            // open with no overlay. The count is never reset, so 60 such ticks in total start the
            // run.
            if (!(mc.f_91080_ instanceof TitleScreen) || mc.m_91265_() != null || ++ticks < 60) {
                return;
            }
            started = true;
            plan(mc);
        }
        // Keep the window from staying minimised, so frames keep being rendered.
        long handle = mc.m_91268_().m_85439_();
        if (GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_ICONIFIED) != 0) {
            GLFW.glfwRestoreWindow(handle);
        }
        // pending counts ticks in which a requested capture has not been saved yet. After 100 such
        // ticks the capture is dropped, so a window that renders no frames cannot stall the step
        // queue forever.
        if (capture != null && ++pending > 100) {
            Initializer.LOGGER.warn("REFINE_UISHOT no frame for {}, skipped", capture);
            capture = null;
        }
        if (capture != null || mc.m_91265_() != null) {
            return;
        }
        // Reset only here, once no capture is outstanding, so every capture gets its own budget of
        // 100 ticks.
        pending = 0;
        // The hold is checked before the delay. A step that sets a hold therefore has its delay
        // counted only after the condition has come true.
        if (hold != null) {
            if (!hold.getAsBoolean()) {
                return;
            }
            hold = null;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        Step step = steps.poll();
        if (step == null) {
            return;
        }
        try {
            step.action.run();
        } catch (Throwable t) {
            Initializer.LOGGER.error("REFINE_UISHOT step failed", t);
        }
        // The delay is the number of ticks to wait after this step's action before the next step
        // runs. It still applies when the action threw.
        wait = step.delay;
    }

    private static void onFrame(TickEvent.RenderTickEvent e) {
        // Count rendered frames while a counter sample is running.
        if (e.phase == TickEvent.Phase.END && counting) {
            countedFrames++;
        }
        // The capture name is cleared before the file is written, so a failed save is logged once
        // and not retried on the next frame.
        if (e.phase != TickEvent.Phase.END || capture == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        Window window = mc.m_91268_();
        // Framebuffer size, game GUI scale, menu GUI scale, then the capture name.
        String name = "%dx%d_g%d_m%d_%s".formatted(window.m_85441_(), window.m_85442_(),
                MenuScale.gameScale(mc), (int) window.m_85449_(), capture);
        capture = null;
        try {
            Files.createDirectories(dir);
            Path file = dir.resolve(name + ".png");
            try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
                image.m_85066_(file);
            }
            Initializer.LOGGER.info("REFINE_UISHOT saved {} ({}x{}, GUI {}x{} @{})", file.getFileName(),
                    mc.m_91268_().m_85441_(), mc.m_91268_().m_85442_(),
                    mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_(), mc.m_91268_().m_85449_());
        } catch (Throwable t) {
            Initializer.LOGGER.error("REFINE_UISHOT capture failed", t);
        }
    }

    private static void step(int delay, Runnable action) {
        steps.add(new Step(delay, action));
    }

    private static void shot(String name) {
        // Saving happens in the render handler at the end of the next frame after this step runs.
        // The 2-tick delay is the gap before the following step.
        step(2, () -> capture = name);
    }

    private static void plan(Minecraft mc) {
        // Saved before any step changes them, so finish and the last step in plan can put them
        // back.
        originalScale = mc.f_91066_.m_231928_().m_231551_();
        originalLanguage = mc.f_91066_.f_92075_;
        // Capture in the requested language, Russian by default.
        String language = System.getProperty("refine.uishots.lang", "ru_ru");
        // Only switch when the current language differs. The 40-tick delay gives the reload time
        // to finish before the next step.
        if (!language.equals(mc.m_91102_().m_264236_())) {
            step(40, () -> {
                mc.m_91102_().m_264110_(language);
                mc.f_91066_.f_92075_ = language;
                mc.m_91391_();
            });
        }
        // Alternative runs on the self-test world.
        if (Boolean.getBoolean("refine.uishots.smart")) {
            smartWorld(mc);
            return;
        }
        if (System.getProperty("refine.uishots.bench") != null) {
            benchmark(mc);
            return;
        }
        if (System.getProperty("refine.uishots.counter") != null) {
            counter(mc);
            return;
        }
        String sizes = System.getProperty("refine.uishots.sizes",
                "1920x1009@0,1920x1009@3,1600x900@0,1280x720@0,854x480@0,1920x1009@2");
        String only = System.getProperty("refine.uishots.only", "");
        for (String size : sizes.split(",")) {
            // Each entry is width x height @ GUI scale. For example, "1280x720@0" splits into
            // 1280, 720 and 0. An entry that does not have three numeric parts throws here, while
            // the queue is still being planned.
            String[] parts = size.strip().split("[x@]");
            int w = Integer.parseInt(parts[0]);
            int h = Integer.parseInt(parts[1]);
            int scale = Integer.parseInt(parts[2]);
            step(30, () -> resize(mc, w, h, scale));
            step(12, () -> mc.m_91152_(new VOptionScreen(Component.m_237115_("refine.options.title"), mc.f_91080_)));
            // Optionally apply a preset before the pages are captured.
            Integer preset = Integer.getInteger("refine.uishots.preset");
            if (preset != null) {
                step(4, () -> Options.preset.choose(preset));
            }
            for (int i = 0; i < PAGES.length; i++) {
                // A per-iteration copy, because the lambda needs an effectively final value.
                int page = i;
                // "only" is a substring match against the page names. An empty value captures
                // every page.
                if (only.isEmpty() || only.contains(PAGES[i])) {
                    step(8, () -> settings(mc).selectPage(page));
                    shot(page + "_" + PAGES[page]);
                }
            }
            if (only.isEmpty() || only.contains("states")) {
                states(mc);
            }
            step(6, () -> mc.m_91152_(new TitleScreen()));
            step(2, () -> Initializer.LOGGER.info("REFINE_UISHOT title GUI scale {} (game {})",
                    (int) mc.m_91268_().m_85449_(), MenuScale.gameScale(mc)));
        }

        // The final step, after every size: it restores the GUI scale and the language saved at
        // the start, then runs the closing call.
        step(4, () -> {
            mc.f_91066_.m_231928_().m_231514_(originalScale);
            mc.f_91066_.f_92075_ = originalLanguage;
            Initializer.LOGGER.info("REFINE_UISHOT done");
            mc.m_91395_();
        });
    }

    /** Capture interactive states of the settings screen, driven by key presses. */
    private static void states(Minecraft mc) {
        step(8, () -> settings(mc).selectPage(1));
        // Tab until the option list has the focus.
        step(4, () -> {
            VOptionScreen s = settings(mc);
            // At most 20 Tab presses, so a screen that never moves focus to the list cannot loop
            // forever.
            for (int i = 0; i < 20 && !(s.m_7222_() instanceof VOptionList); i++) {
                s.m_7933_(GLFW.GLFW_KEY_TAB, 0, 0);
            }
        });
        step(4, () -> settings(mc).m_7933_(GLFW.GLFW_KEY_DOWN, 0, 0));
        step(6,
                () -> settings(mc).m_7933_(GLFW.GLFW_KEY_RIGHT, 0, 0));
        shot("s1_focus_changed");

        // Live search: a miss first, then a hit.
        step(4, () -> {
            VOptionScreen s = settings(mc);
            for (int i = 0; i < 20 && !(s.m_7222_() instanceof EditBox); i++) {
                s.m_7933_(GLFW.GLFW_KEY_TAB, 0, 0);
            }
        });
        step(6, () -> {
            VOptionScreen s = settings(mc);
            // A query that should match nothing, used for the empty-result capture.
            for (char c : "zzz".toCharArray()) {
                s.m_5534_(c, 0);
            }
        });
        shot("s2_search_empty");
        // Escape here is sent to the settings screen to leave the search before the next query is
        // typed.
        step(4, () -> settings(mc).m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        step(4, () -> {
            VOptionScreen s = settings(mc);
            for (char c : "\u0442\u0435\u043d".toCharArray()) {
                s.m_5534_(c, 0);
            }
        });
        shot("s3_search_found");
        step(4, () -> settings(mc).m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0));

        // Help popup.
        step(8, () -> settings(mc).m_7933_(GLFW.GLFW_KEY_F1, 0, 0));
        shot("s4_help");
        // The help popup is a different screen, so the key goes to whatever screen is current, not
        // through settings().
        step(6, () -> mc.f_91080_.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0));

        // The category screen.
        step(8, () -> {
            List<String> names = Arrays.stream(PAGES)
                    .map(p -> Component.m_237115_("refine.options.pages." + p).getString())
                    .toList();
            // Page 1 is passed as the selected category. The screen returned to is the open
            // settings screen.
            mc.m_91152_(new OptionCategoryScreen(settings(mc), names, 1));
        });
        shot("s5_categories");
        step(6, () -> mc.f_91080_.m_7379_());

        // A dependency note on the Refine page.
        step(8, () -> settings(mc).selectPage(4));
        step(4, () -> {
            VOptionScreen s = settings(mc);
            for (int i = 0; i < 20 && !(s.m_7222_() instanceof VOptionList); i++) {
                s.m_7933_(GLFW.GLFW_KEY_TAB, 0, 0);
            }
        });
        step(4, () -> settings(mc).m_7933_(GLFW.GLFW_KEY_DOWN, 0, 0));
        step(4, () -> settings(mc).m_7933_(GLFW.GLFW_KEY_ENTER, 0, 0));
        step(6, () -> settings(mc).m_7933_(GLFW.GLFW_KEY_DOWN, 0, 0));
        shot("s6_dependency");
        step(8, () -> settings(mc).m_7933_(GLFW.GLFW_KEY_F1, 0, 0));
        shot("s7_option_help");
        step(6, () -> mc.f_91080_.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0));
    }

    /** Open the self-test world with the Smart flags applied, log the tuned
     *  settings for a while, capture some settings pages over the world, then quit. */
    private static void smartWorld(Minecraft mc) {
        step(30, () -> resize(mc, 1920, 1009, 0));
        step(4, () -> {
            Config config = Initializer.CONFIG;
            mc.f_91066_.f_92126_ = false;
            // With refine.uishots.smartFlags=false the world is captured without the Smart flags.
            if (!Boolean.parseBoolean(System.getProperty("refine.uishots.smartFlags", "true"))) {
                return;
            }
            // Take the Smart flag list by reflection from its String constants.
            for (Field field : Smart.class.getFields()) {
                if (field.getType() == String.class) {
                    try {
                        config.smart.add((String) field.get(null));
                    } catch (IllegalAccessException ignored) {
                        // skip inaccessible fields
                    }
                }
            }
            ReFine.applyConfig(config);
            // Set again after applying the config, so the value is false once this step ends,
            // whatever the apply did.
            mc.f_91066_.f_92126_ = false;
        });
        step(60, () -> {
            if (mc.m_91392_().m_78255_("refine_selftest")) {
                mc.m_231466_().m_233133_(mc.f_91080_, "refine_selftest");
            } else {
                Initializer.LOGGER.error("REFINE_UISHOT no refine_selftest world");
                steps.clear();
                finish(mc);
            }
        });
        // Hold until the world is loaded and no screen is open.
        step(200, () -> hold = () -> mc.f_91073_ != null && mc.f_91074_ != null && mc.f_91080_ == null);
        // Log the tuned settings every 40 ticks for a while.
        for (int i = 0; i < 15; i++) {
            step(40, () -> Initializer.LOGGER.info(
                    "REFINE_UISHOT smart {} | limit {} | particles {} | clouds {} | entity {} | scale {}% sharpen {}% fxaa {} | blend {} | aniso {} | lod {} q{}",
                    SmartTuner.describe(), mc.m_91268_().m_85434_(),
                    mc.f_91066_.m_231929_().m_231551_(), mc.f_91066_.m_232050_().m_231551_(),
                    mc.f_91066_.m_232018_().m_231551_(),
                    Math.round(RefineScale.currentScale() * 100f),
                    RefineScale.sharpenPercent, RefineScale.fxaa,
                    mc.f_91066_.m_232121_().m_231551_(), SamplerManager.clarityLevel(),
                    LodSystem.distanceChunks, LodSystem.quality));
        }
        shot("w0_world");

        // The settings screen over the live world.
        step(12, () -> mc.m_91152_(new VOptionScreen(Component.m_237115_("refine.options.title"), null)));
        // Page indices into PAGES. The enhanced for gives each lambda its own i.
        for (int i : new int[]{0, 1, 2, 4}) { // video, graphics, horizon, refine
            step(8, () -> settings(mc).selectPage(i));
            // Named i + 1, so w0 stays the plain world capture.
            shot("w" + (i + 1) + "_" + PAGES[i]);
        }

        step(4, () -> mc.m_91152_(null));
        finish(mc);
    }

    private static void finish(Minecraft mc) {
        step(4, () -> {
            mc.f_91066_.m_231928_().m_231514_(originalScale);
            mc.f_91066_.f_92075_ = originalLanguage;
            Initializer.LOGGER.info("REFINE_UISHOT done");
            mc.m_91395_();
        });
    }

    /** Hold the following steps until the condition holds, giving up after
     *  maxTicks checks so a broken flow does not stall the run. */
    private static void holdUntil(int maxTicks, BooleanSupplier condition, String what) {
        step(0, () -> {
            int[] left = {maxTicks};
            hold = () -> {
                if (condition.getAsBoolean()) {
                    return true;
                }
                if (--left[0] <= 0) {
                    Initializer.LOGGER.warn("REFINE_UISHOT gave up waiting for {} after {} ticks",
                            what, maxTicks);
                    return true;
                }
                return false;
            };
        });
    }

    /** Drive the benchmark on the self-test world and capture its screens. */
    private static void benchmark(Minecraft mc) {
        step(30, () -> resize(mc, 1920, 1009, 0));
        step(4, () -> mc.f_91066_.f_92126_ = false);
        step(60, () -> {
            if (mc.m_91392_().m_78255_("refine_selftest")) {
                mc.m_231466_().m_233133_(mc.f_91080_, "refine_selftest");
            } else {
                Initializer.LOGGER.error("REFINE_UISHOT no refine_selftest world");
                steps.clear();
                finish(mc);
            }
        });
        step(200, () -> hold = () -> mc.f_91073_ != null && mc.f_91074_ != null && mc.f_91080_ == null);
        step(12, () -> mc.m_91152_(new VOptionScreen(Component.m_237115_("refine.options.title"), null)));
        shot("b0_settings_button");
        step(8, () -> settings(mc).openBenchmark());
        shot("b1_intro");
        step(4, () -> mc.f_91080_.m_7933_(GLFW.GLFW_KEY_ENTER, 0, 0));

        // Capture the run in progress, then wait (bounded) for the result screen.
        step(500, () -> Initializer.LOGGER.info("REFINE_UISHOT benchmark running: {}", mc.f_91080_));
        shot("b2_running");

        // Bound the wait in ticks. The cast binds before the multiply, so the seconds plus 60 are
        // truncated, then multiplied by 20 ticks per second. For example, a maxSeconds of 90.5
        // gives 150 * 20 = 3000 checks.
        holdUntil((int) (BenchPlan.maxSeconds(2) + 60.0) * 20,
                () -> mc.f_91080_ instanceof BenchmarkResultScreen, "the benchmark result");
        // The result screen, then scrolled and after a key press.
        step(20, () -> {
        });
        shot("b3_result");
        // A negative scroll amount, applied at the screen origin.
        step(4, () -> mc.f_91080_.m_6050_(0.0, 0.0, -20.0));
        shot("b4_result_scrolled");
        step(4, () -> mc.f_91080_.m_7933_(GLFW.GLFW_KEY_LEFT, 0, 0));
        shot("b5_result_selected");
        step(4, () -> mc.f_91080_.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        shot("b6_back_in_settings");

        // The same screens at 854x480.
        step(30, () -> resize(mc, 854, 480, 0));
        step(12, () -> mc.m_91152_(new VOptionScreen(Component.m_237115_("refine.options.title"), null)));
        shot("b7_compact_settings");
        step(8, () -> settings(mc).openBenchmark());
        shot("b8_compact_intro");
        step(4, () -> {
            BenchResult last = PresetBenchmark.last();
            if (last != null) {
                // Shows the stored result directly, because this smaller window has not run the
                // benchmark itself.
                mc.m_91152_(new BenchmarkResultScreen(last, () -> null));
            } else {
                Initializer.LOGGER.warn("REFINE_UISHOT no benchmark result to show");
            }
        });
        shot("b9_compact_result");

        step(4, () -> mc.m_91152_(null));
        finish(mc);
    }

    /** Count frames at three caps independently of the app's own counter and
     *  log both, so they can be compared. */
    private static void counter(Minecraft mc) {
        step(30, () -> resize(mc, 1920, 1009, 0));
        step(4, () -> mc.f_91066_.f_92126_ = false);
        step(60, () -> {
            if (mc.m_91392_().m_78255_("refine_selftest")) {
                mc.m_231466_().m_233133_(mc.f_91080_, "refine_selftest");
            } else {
                Initializer.LOGGER.error("REFINE_UISHOT no refine_selftest world");
                steps.clear();
                finish(mc);
            }
        });
        step(200, () -> hold = () -> mc.f_91073_ != null && mc.f_91074_ != null && mc.f_91080_ == null);
        step(4, () -> {
            Initializer.CONFIG.fpsCounter = true;
            Initializer.CONFIG.lensOverlay = false;
            Initializer.CONFIG.idleFrameLimit = false;
        });
        for (int limit : new int[]{260, 120, 60}) {
            // Each frame limit is applied, given a 60-tick settling step, and then sampled twice.
            step(4, () -> mc.m_91268_().m_85380_(limit));
            step(60, () -> {
            });
            for (int i = 0; i < 2; i++) { // twice, to see which number is stable
                step(40, () -> {
                    countedFrames = 0;
                    countStartNs = System.nanoTime();
                    // Arming happens in the step action. Counting then covers this step's 40-tick
                    // delay.
                    counting = true;
                });
                step(0, () -> {
                    counting = false;
                    // Frames per second measured over the 40-tick delay of the arming step. For
                    // example, 240 frames in 2.0e9 ns gives 120.0. The step(0) that follows stops
                    // counting on the next tick.
                    double independent = countedFrames * 1e9 / (System.nanoTime() - countStartNs);
                    FrameWindow.Stats s = FrameMeter.stats();
                    Initializer.LOGGER.info(String.format(Locale.ROOT,
                            "REFINE_COUNTER limit=%d independent=%.1f counter=%.1f low1=%.1f ms=%.3f vanilla=%d",
                            limit, independent, s.fps, s.low1, s.avgMs, mc.m_260875_()));
                });
            }
            shot("c_counter_" + limit);
        }
        // Restore the configured frame limit and capture the vanilla F3 screen.
        step(4, () -> {
            // Put back the frame limit from the game options, undoing the caps sampled above.
            mc.m_91268_().m_85380_(mc.f_91066_.m_232035_().m_231551_());
            mc.f_91066_.f_92063_ = true;
        });
        step(40, () -> {
        });
        shot("c_f3");
        step(4, () -> mc.f_91066_.f_92063_ = false);
        finish(mc);
    }

    /**
     * Throws when another screen is current. The step runner catches and logs it, so that step is
     * skipped and the run continues.
     */
    private static VOptionScreen settings(Minecraft mc) {
        Screen screen = mc.f_91080_;
        if (screen instanceof VOptionScreen s) {
            return s;
        }
        throw new IllegalStateException("settings screen is not open: " + screen);
    }

    private static void resize(Minecraft mc, int w, int h, int scale) {
        long handle = mc.m_91268_().m_85439_();
        // A maximised window would not take the requested size.
        if (GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_MAXIMIZED) != 0) {
            GLFW.glfwRestoreWindow(handle);
        }
        // Window size and framebuffer size can differ. Capture names use the framebuffer size read
        // at save time.
        GLFW.glfwSetWindowSize(handle, w, h);
        // Apply the requested GUI scale and recompute the layout.
        mc.f_91066_.m_231928_().m_231514_(scale);
        mc.m_5741_();
    }
}
