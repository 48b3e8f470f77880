/*
 * Builds the settings pages as blocks of integer RangeOptions whose setters and getters reach
 * straight into the game's options or the config. Helper factories layer the behaviour. range adds
 * the name and tooltip keys, toggle maps on/off to 1/0, configToggle and smart mark the config for
 * a push to the subsystems, and smart adds a Smart value one step below the slider minimum.
 * Applying an option only raises static dirty flags for costly work. applyDeferred later does the
 * subsystem update, sampler rebuild and chunk rebuild that those flags ask for, then clears them.
 */
package dev.refine.config.option;

import dev.refine.Initializer;
import dev.refine.config.Config;
import dev.refine.config.gui.MenuScale;
import dev.refine.config.gui.OptionBlock;
import dev.refine.refine.ReFine;
import dev.refine.refine.lod.LodSystem;
import dev.refine.refine.smart.Smart;
import dev.refine.refine.smart.SmartTuner;
import dev.refine.vulkan.texture.SamplerManager;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.network.chat.Component;

/**
 * Builds the option pages. Every call returns fresh options bound to the live values: the game's
 * options and {@link Initializer#CONFIG}. Options are named {@code refine.options.<key>} and
 * described by {@code refine.options.<key>.tooltip}.
 */
public final class Options {
    /** The preset picker of the graphics page built last. */
    public static PresetOption preset = new PresetOption();

    // Work left for applyDeferred by the options applied since the last call.
    private static boolean subsystemsDirty;
    /**
     * Set when the anisotropy setting is applied.
     */
    private static boolean samplersDirty;
    /**
     * Set when the graphics or biome blend setting is applied.
     */
    private static boolean chunksDirty;

    /**
     * The label shown in place of any option's Smart value.
     */
    private static final Component SMART = Component.m_237115_("refine.options.smart");
    /** Label suffixes by particle status id and by cloud status ordinal. */
    private static final String[] PARTICLES = {"all", "decreased", "minimal"};
    private static final String[] CLOUDS = {"off", "fast", "fancy"};

    private Options() {
    }

    private static Minecraft mc() {
        return Minecraft.m_91087_();
    }

    private static net.minecraft.client.Options game() {
        return Minecraft.m_91087_().f_91066_;
    }

    private static Config config() {
        return Initializer.CONFIG;
    }

    /**
     * Frame limit has a min of 10 and a step of 10, so its Smart value is 0; 260 reads as
     * unlimited.
     */
    public static OptionBlock[] getVideoOpts() {
        // Gamma is held as a whole percent while the game keeps a fraction: 55 is written as 0.55,
        // and a stored 0.549 reads back as 55 after rounding. Gui scale and menu scale both take
        // their maximum from MenuScale.maxScale when the page is built, and dynamicMax reads it
        // again later; 0 shows as auto.
        return new OptionBlock[] {
                block(
                        smart("frameLimit", "frameLimit", Smart.FRAME_LIMIT, 10, 260, 10,
                                value -> value >= 260 ? Component.m_237115_("refine.options.unlimited") : fps(value),
                                value -> {
                                    // The value is stored in the game option and also passed on
                                    // through mc().m_91268_().
                                    game().m_232035_().m_231514_(value);
                                    mc().m_91268_().m_85380_(value);
                                },
                                () -> game().m_232035_().m_231551_()),
                        toggle("vsync", value -> {
                            // Vsync follows the same pattern: game option first, then
                            // mc().m_91268_().
                            game().m_231817_().m_231514_(value);
                            mc().m_91268_().m_85409_(value);
                        }, () -> game().m_231817_().m_231551_()),
                        range("gamma", 0, 100, 5, Options::percent,
                                value -> game().m_231927_().m_231514_(value / 100.0),
                                () -> (int) Math.round(game().m_231927_().m_231551_() * 100.0))),
                block(
                        range("guiScale", 0, MenuScale.maxScale(mc()), 1, Options::autoOrNumber,
                                value -> {
                                    // The value is stored before mc().m_5741_() runs, as in the
                                    // menu scale setter below.
                                    game().m_231928_().m_231514_(value);
                                    mc().m_5741_();
                                },
                                () -> game().m_231928_().m_231551_())
                                .dynamicMax(() -> MenuScale.maxScale(mc())),
                        range("menuScale", 0, MenuScale.maxScale(mc()), 1, Options::autoOrNumber,
                                value -> {
                                    // Menu scale lives in the config rather than the game options.
                                    config().menuScale = value;
                                    mc().m_5741_();
                                },
                                () -> config().menuScale)
                                .dynamicMax(() -> MenuScale.maxScale(mc())),
                        configToggle("fpsCounter", value -> config().fpsCounter = value, () -> config().fpsCounter),
                        configToggle("lensOverlay", value -> config().lensOverlay = value, () -> config().lensOverlay)),
                block(
                        range("fov", 30, 110, 1, Options::number,
                                value -> game().m_231837_().m_231514_(value),
                                () -> game().m_231837_().m_231551_()),
                        toggle("viewBobbing", value -> game().m_231830_().m_231514_(value),
                                () -> game().m_231830_().m_231551_()))
        };
    }

    /**
     * Replaces the shared preset, so Options.preset always names the picker of the page built
     * last.
     */
    public static OptionBlock[] getGraphicsOpts() {
        preset = new PresetOption();
        preset.setTooltip(Component.m_237115_("refine.options.preset.tooltip"));
        // Smart values on this page are 1 for render distance, 4 for simulation distance, 25 for
        // entity distance, 0 for anisotropy and -1 for every setting starting at 0. Labels that
        // index PARTICLES or CLOUDS never see -1, because smart's label wrapper answers the Smart
        // value with SMART first. Graphics reads the status ordinal capped at 1, so any status
        // past fancy shows as fancy. Biome blend's value 3 shows as 7×7, the (2v+1) square. Entity
        // distance reads the game's 1.0 as 100.
        return new OptionBlock[] {
                block(preset),
                block(
                        smart("renderDistance", "renderDistance", Smart.RENDER_DISTANCE, 2, 32, 1, Options::chunks,
                                value -> game().m_231984_().m_231514_(value),
                                () -> game().m_231984_().m_231551_()),
                        smart("simulationDistance", "simulationDistance", Smart.SIMULATION_DISTANCE, 5, 32, 1, Options::chunks,
                                value -> game().m_232001_().m_231514_(value),
                                () -> game().m_232001_().m_231551_()),
                        smart("entityDistance", "entityDistance", Smart.ENTITY_DISTANCE, 50, 500, 25, Options::percent,
                                value -> game().m_232018_().m_231514_(value / 100.0),
                                () -> (int) Math.round(game().m_232018_().m_231551_() * 100.0))),
                block(
                        smart("graphics", "graphics", Smart.GRAPHICS, 0, 1, 1,
                                value -> Component.m_237115_(value == 0 ? "refine.options.graphics.fast" : "refine.options.graphics.fancy"),
                                value -> game().m_232060_().m_231514_(GraphicsStatus.values()[value]),
                                () -> Math.min(1, game().m_232060_().m_231551_().ordinal()))
                                .onApply(() -> chunksDirty = true),
                        smart("particles", "particles", Smart.PARTICLES, 0, 2, 1,
                                value -> Component.m_237115_("refine.options.particles." + PARTICLES[value]),
                                value -> game().m_231929_().m_231514_(particles(value)),
                                () -> game().m_231929_().m_231551_().m_35965_()),
                        smart("clouds", "clouds", Smart.CLOUDS, 0, 2, 1,
                                value -> Component.m_237115_("refine.options.clouds." + CLOUDS[value]),
                                value -> game().m_232050_().m_231514_(CloudStatus.values()[value]),
                                () -> game().m_232050_().m_231551_().ordinal()),
                        smart("ambientOcclusion", "ao", Smart.AMBIENT_OCCLUSION, 0, 2, 1,
                                value -> Component.m_237115_("refine.options.ambientOcclusion." + value),
                                Options::applyAmbientOcclusion,
                                () -> config().ambientOcclusion),
                        smart("biomeBlend", "biomeBlend", Smart.BIOME_BLEND, 0, 7, 1,
                                value -> value == 0 ? off() : Component.m_237113_((2 * value + 1) + "×" + (2 * value + 1)),
                                value -> game().m_232121_().m_231514_(value),
                                () -> game().m_232121_().m_231551_())
                                .onApply(() -> chunksDirty = true),
                        smartToggle("entityShadows", "entityShadows", Smart.ENTITY_SHADOWS,
                                value -> game().m_231818_().m_231514_(value),
                                () -> game().m_231818_().m_231551_())),
                block(
                        smart("mipmaps", "mipmaps", Smart.MIPMAPS, 0, 4, 1,
                                value -> value == 0 ? off() : number(value),
                                Options::applyMipmaps,
                                () -> game().m_232119_().m_231551_()),
                        smart("anisotropy", "anisotropy", Smart.ANISOTROPY, 1, 16, 1,
                                value -> value <= 1 ? off() : Component.m_237113_(value + "×"),
                                value -> config().anisotropy = value,
                                () -> config().anisotropy)
                                .onApply(() -> samplersDirty = true))
        };
    }

    /**
     * The LOD settings check the switch's pending value, so switching it off disables them at
     * once, before anything is applied. lodDistance runs from 32 in steps of 32, so its Smart
     * value is 0.
     */
    public static OptionBlock[] getHorizonOpts() {
        RangeOption enabled = configToggle("lodEnabled", value -> config().lodEnabled = value, () -> config().lodEnabled);
        // The switch's help carries the LOD status, as it is when the page is built.
        enabled.setTooltip(Component.m_237115_("refine.options.lodEnabled.tooltip").m_7220_(Component.m_237113_("\n" + LodSystem.describe())));
        // One note explains every disabled LOD setting.
        Component note = Component.m_237115_("refine.options.lodEnabled.note");
        return new OptionBlock[] {
                block(
                        enabled,
                        smart("lodDistance", "lodDistance", Smart.LOD_DISTANCE, 32, 512, 32, Options::chunks,
                                value -> config().lodDistance = value, () -> config().lodDistance)
                                .enabledWhen(() -> enabled.getNewValue() == 1, note),
                        smart("lodQuality", "lodQuality", Smart.LOD_QUALITY, 0, 2, 1,
                                value -> Component.m_237115_("refine.options.lodQuality." + value),
                                value -> config().lodQuality = value, () -> config().lodQuality)
                                .enabledWhen(() -> enabled.getNewValue() == 1, note),
                        configToggle("lodGenerate", value -> config().lodGenerate = value, () -> config().lodGenerate)
                                .enabledWhen(() -> enabled.getNewValue() == 1, note))
        };
    }

    /**
     * Culling runs from 1 to 3, so its Smart value is 0.
     */
    public static OptionBlock[] getOptimizationOpts() {
        return new OptionBlock[] {
                block(
                        smart("culling", "culling", Smart.CULLING, 1, 3, 1,
                                value -> Component.m_237115_("refine.options.culling." + value),
                                value -> config().advCulling = value, () -> config().advCulling),
                        configToggle("animateOnlyVisibleTextures", value -> config().animateOnlyVisibleTextures = value,
                                () -> config().animateOnlyVisibleTextures))
        };
    }

    /**
     * Render scale runs from 50 to 100 in steps of 5, so its Smart value is 45.
     */
    public static OptionBlock[] getReFineOpts() {
        // Render scale stays first: the benchmark reads block 0, option 0 as the render scale.
        RangeOption scale = smart("renderScale", "renderScale", Smart.RENDER_SCALE, 50, 100, 5, Options::percent,
                value -> config().renderScale = value, () -> config().renderScale);
        // Kept in a local so FXAA can test its pending value. Only on (1) disables FXAA; Smart
        // (-1) and off (0) leave it enabled.
        RangeOption temporal = smartToggle("temporalUpscale", "temporal", Smart.TEMPORAL,
                value -> config().temporalUpscale = value, () -> config().temporalUpscale);
        // Dynamic resolution is disabled while render scale's pending value is Smart.
        return new OptionBlock[] {
                block(
                        scale,
                        temporal,
                        smartToggle("fxaa", "fxaa", Smart.FXAA, value -> config().fxaa = value, () -> config().fxaa)
                                .enabledWhen(() -> temporal.getNewValue() != 1, Component.m_237115_("refine.options.fxaa.note")),
                        smart("sharpness", "sharpness", Smart.SHARPNESS, 0, 150, 5,
                                value -> value == 0 ? off() : percent(value),
                                value -> config().sharpness = value, () -> config().sharpness),
                        configToggle("dynamicResolution", value -> config().dynamicResolution = value, () -> config().dynamicResolution)
                                .enabledWhen(() -> !scale.isSmart(), Component.m_237115_("refine.options.dynamicResolution.note"))),
                block(
                        configToggle("uploadPace", value -> config().uploadPace = value, () -> config().uploadPace),
                        configToggle("lightPace", value -> config().lightPace = value, () -> config().lightPace)),
                block(
                        smartToggle("frameGeneration", "frameGen", Smart.FRAME_GENERATION,
                                value -> config().frameGeneration = value, () -> config().frameGeneration),
                        smartToggle("lowLatency", "lowLatency", Smart.LOW_LATENCY,
                                value -> config().lowLatency = value, () -> config().lowLatency),
                        configToggle("preciseFrameLimit", value -> config().preciseFrameLimit = value, () -> config().preciseFrameLimit),
                        configToggle("idleFrameLimit", value -> config().idleFrameLimit = value, () -> config().idleFrameLimit))
        };
    }

    /**
     * A single config switch.
     */
    public static OptionBlock[] getOtherOpts() {
        return new OptionBlock[] {
                block(configToggle("engineOptimizations", value -> config().engineOptimizations = value,
                        () -> config().engineOptimizations))
        };
    }

    /**
     * Applies what the options applied since the last call left for later: the config to the live
     * subsystems, the texture samplers and the chunk meshes. Smart's temporary vanilla values are
     * released every time, so an options save that follows holds the player's own values.
     */
    public static void applyDeferred() {
        Minecraft mc = mc();
        // Pushes the config only if a config or Smart option was applied since the last call.
        if (subsystemsDirty) {
            ReFine.applyConfig(config());
        }
        SmartTuner.invalidate();
        // Clears the sampler cache, then calls mc.m_91088_(), the same call applyMipmaps ends
        // with.
        if (samplersDirty) {
            SamplerManager.invalidate();
            mc.m_91088_();
        }
        // Needs f_91073_ set. With no world loaded the flag is still cleared below, so the rebuild
        // is not kept for a later call.
        if (chunksDirty && mc.f_91073_ != null) {
            mc.f_91060_.m_109818_();
        }
        // Cleared only after every step, so an exception above leaves the flags set for the next
        // call.
        subsystemsDirty = false;
        samplersDirty = false;
        chunksDirty = false;
    }

    /** Stores the ambient occlusion level and rebuilds the chunks when a world is loaded. */
    public static void applyAmbientOcclusion(int value) {
        // Before the config exists, only the game flag and the rebuild happen.
        if (config() != null) {
            config().ambientOcclusion = value;
        }
        Minecraft mc = mc();
        // Levels 1 and 2 both turn the game's flag on; only 0 turns it off.
        mc.f_91066_.m_232070_().m_231514_(value > 0);
        // Rebuilds right away instead of through chunksDirty.
        if (mc.f_91073_ != null) {
            mc.f_91060_.m_109818_();
        }
    }

    /** Sets the mipmap level and reloads the textures with it. */
    public static void applyMipmaps(int value) {
        // Order: the game option first, then mc.m_91312_ with the level, then the reload.
        Minecraft mc = mc();
        mc.f_91066_.m_232119_().m_231514_(value);
        mc.m_91312_(value);
        mc.m_91088_();
    }

    /**
     * Blocks start with an empty title.
     */
    private static OptionBlock block(Option<?>... options) {
        // The screen gives each block its group title.
        return new OptionBlock("", options);
    }

    private static RangeOption range(String key, int min, int max, int step, Function<Integer, Component> label,
                                     Consumer<Integer> set, Supplier<Integer> get) {
        // One key yields both translation keys; for example, "fov" gives refine.options.fov and
        // refine.options.fov.tooltip.
        RangeOption option = new RangeOption(Component.m_237115_("refine.options." + key), min, max, step, label, set, get);
        option.setTooltip(Component.m_237115_("refine.options." + key + ".tooltip"));
        return option;
    }

    /** An on/off setting, held as 1 or 0. */
    private static RangeOption toggle(String key, Consumer<Boolean> set, Supplier<Boolean> get) {
        // Only 1 maps to true; a stored true reads as 1.
        return range(key, 0, 1, 1, Options::onOff, value -> set.accept(value == 1), () -> get.get() ? 1 : 0);
    }

    /** An on/off config switch; the subsystems take it on applyDeferred. */
    private static RangeOption configToggle(String key, Consumer<Boolean> set, Supplier<Boolean> get) {
        RangeOption option = toggle(key, set, get);
        // onApply chains, so this runs after any actions added earlier.
        option.onApply(() -> subsystemsDirty = true);
        return option;
    }

    /**
     * A setting with a Smart mode. Smart is held as the value one step below {@code min}, so the
     * slider keeps its manual range from {@code min} to {@code max}.
     */
    private static RangeOption smart(String key, String id, String smartKey, int min, int max, int step,
                                     Function<Integer, Component> label, Consumer<Integer> set, Supplier<Integer> get) {
        // For example, render distance with min 2 and step 1 gets Smart 1. The slider then spans 1
        // to 32, and 1 is labelled SMART.
        int smartValue = min - step;
        RangeOption option = range(key, smartValue, max, step, value -> value == smartValue ? SMART : label.apply(value), set, get);
        // smart wraps the setter and getter that range just installed; the dirty flag is added
        // after that.
        option.id(id).smart(smartKey, smartValue).onApply(() -> subsystemsDirty = true);
        return option;
    }

    private static RangeOption smartToggle(String key, String id, String smartKey, Consumer<Boolean> set, Supplier<Boolean> get) {
        // The Smart value is -1, so the range is -1 to 1, with 0 off and 1 on.
        return smart(key, id, smartKey, 0, 1, 1, Options::onOff, value -> set.accept(value == 1), () -> get.get() ? 1 : 0);
    }

    private static ParticleStatus particles(int id) {
        // Linear search by id; an id that no status has falls back to ALL.
        for (ParticleStatus status : ParticleStatus.values()) {
            if (status.m_35965_() == id) return status;
        }
        return ParticleStatus.ALL;
    }

    private static Component onOff(int value) {
        // Any value other than 1 reads as off.
        return value == 1 ? Component.m_237115_("refine.options.on") : off();
    }

    private static Component off() {
        return Component.m_237115_("refine.options.off");
    }

    private static Component number(int value) {
        return Component.m_237113_(Integer.toString(value));
    }

    private static Component autoOrNumber(int value) {
        // 0 means automatic for gui scale and menu scale.
        return value == 0 ? Component.m_237115_("refine.options.auto") : number(value);
    }

    private static Component percent(int value) {
        // Passes the value as an argument to a translated pattern, as chunks and fps do.
        return Component.m_237110_("refine.options.value.percent", value);
    }

    private static Component chunks(int value) {
        return Component.m_237110_("refine.options.value.chunks", value);
    }

    private static Component fps(int value) {
        return Component.m_237110_("refine.options.value.fps", value);
    }
}
