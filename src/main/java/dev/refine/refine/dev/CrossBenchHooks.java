/*
 * Installs dev benchmark hooks on CrossBench's static fields and then calls CrossBench.register.
 * The busy hook reports pending chunk work or recent LOD generation. The measured hook, given a
 * negative frame count, clears GPU and section sums and snapshots counters; otherwise it logs
 * section times. The extra hook turns those snapshots into per-second rates, so a measurement must
 * start before its figures mean anything. The custom hook parses a column spec and applies either
 * a preset or the neutral baseline, and the prepare hook also applies that baseline.
 */
package dev.refine.refine.dev;

import dev.refine.Initializer;
import dev.refine.config.Config;
import dev.refine.config.option.Presets;
import dev.refine.refine.ReFine;
import dev.refine.refine.bench.PresetBenchmark;
import dev.refine.refine.core.GpuFrameTimer;
import dev.refine.refine.framegen.FrameGen;
import dev.refine.refine.lod.LodSystem;
import dev.refine.refine.scale.RefineScale;
import dev.refine.refine.sync.FramePacer;
import dev.refine.render.chunk.WorldRenderer;
import dev.refine.render.chunk.compile.task.BuildFailures;
import dev.refine.render.chunk.compile.task.TaskDispatcher;
import dev.refine.render.texture.AnimatedSprites;
import dev.refine.vulkan.texture.SamplerManager;
import dev.refine.xbench.CrossBench;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/** Wires the dev-only xbench automation. Enabled only when the {@code xbench} system property is set. */
public final class CrossBenchHooks {

    private CrossBenchHooks() {
    }

    public static void register() {
        // Without the property no hook is assigned and CrossBench.register is never reached.
        if (System.getProperty("xbench") == null) return;
        CrossBench.prepare = CrossBenchHooks::neutral;
        CrossBench.busy = () -> {
            TaskDispatcher td = WorldRenderer.getInstance().getTaskDispatcher();
            long now = System.nanoTime();
            long samples = LodSystem.generatedSamples();
            // Because lastSamples starts at -1, the first call always counts as new output, so
            // busy stays true for at least a second after the first poll.
            if (samples != lastSamples) {
                lastSamples = samples;
                lastGenNs = now;
            }
            // Busy while chunk tasks are pending or LOD generation produced samples within the last second.
            return !td.isIdle() || td.queuedTasks() > 0 || now - lastGenNs < 1_000_000_000L;
        };
        CrossBench.measured = (name, frames) -> {
            // A negative count marks the start of a measured window: sums are zeroed and counters
            // captured here so extra reports deltas from this moment.
            if (frames < 0) {
                GpuFrameTimer.sumMs = 0.0;
                GpuFrameTimer.sumFrames = 0L;
                Arrays.fill(GpuFrameTimer.markSumMs, 0.0);
                SectionTimes.reset();
                scheduled0 = TaskDispatcher.scheduledTotal;
                uploaded0 = TaskDispatcher.uploadedTotal;
                start0 = System.nanoTime();
                anim0 = AnimatedSprites.uploadedTicks;
                animSkip0 = AnimatedSprites.skippedTicks;
            } else {
                SectionTimes.report(name, frames);
            }
        };
        // Scene description plus texture-animation, mesh-error, GPU, LOD and build/upload rates since the measurement began.
        CrossBench.extra = () -> {
            // No GPU frames since the reset gives an empty string, which also keeps the divisions
            // by n below from dividing by zero.
            long n = GpuFrameTimer.sumFrames;
            if (n == 0) return "";
            // Elapsed seconds since the window began; for example 600 scheduled builds over 2.0 s
            // print as builds/s=300.
            double s = (System.nanoTime() - start0) / 1_000_000_000.0;
            long up = AnimatedSprites.uploadedTicks - anim0;
            long skip = AnimatedSprites.skippedTicks - animSkip0;
            Minecraft mc = Minecraft.m_91087_();
            // The scene part is added only while a level is loaded, since it reads particle and
            // entity counts from it.
            String scene = mc.f_91073_ == null ? "" : String.format(
                    Locale.ROOT, " particles=%s entities=%d fg=%b lowLatency=%b scale=%.2f",
                    mc.f_91061_.m_107403_(), mc.f_91073_.m_104813_(), FrameGen.active(),
                    FramePacer.lowLatency, RefineScale.currentScale());
            return scene + String.format(
                    Locale.ROOT, " anim=%.0f/%.0f/s meshErr=%d gpu=%.3f lodGpu=%.3f lodDraws=%s lod=%s builds/s=%.0f uploads/s=%.0f",
                    up / s, skip / s, BuildFailures.blockCount(), GpuFrameTimer.sumMs / n,
                    GpuFrameTimer.markSumMs[GpuFrameTimer.MARK_LOD] / n, LodSystem.drawCount(), LodSystem.drawStats(),
                    (TaskDispatcher.scheduledTotal - scheduled0) / s,
                    (TaskDispatcher.uploadedTotal - uploaded0) / s);
        };
        CrossBench.custom = col -> {
            // A spec is a name followed by colon-separated tokens, e.g. "lod:k=2.5:d=256" gives
            // name lod, rings 2.5 and horizon 256. substring(2) drops the letter and one separator
            // character, and tokens with other letters are ignored.
            String[] p = col.split(":");
            String name = p[0];
            double rings = -1;
            int near = -1, plants = -1, horizon = 128;
            boolean off = false, animAll = false, noFg = false;
            for (int i = 1; i < p.length; i++) {
                if (p[i].equals("off")) { off = true; continue; }
                if (p[i].equals("aoff")) { animAll = true; continue; }
                if (p[i].equals("nofg")) { noFg = true; continue; }
                String v = p[i].substring(2);
                switch (p[i].charAt(0)) {
                    case 'k' -> rings = Double.parseDouble(v);
                    case 'n' -> near = Integer.parseInt(v);
                    case 'p' -> plants = Integer.parseInt(v);
                    case 'd' -> horizon = Integer.parseInt(v);
                }
            }
            // Passed for every column, before the preset or baseline is chosen.
            LodSystem.setDev(rings, near, plants);
            int preset = switch (name) {
                case "rf_low" -> Presets.LOW;
                case "rf_medium" -> Presets.MEDIUM;
                case "rf_high" -> Presets.HIGH;
                case "rf_smart" -> Presets.SMART;
                default -> -1;
            };
            if (preset >= 0) {
                if (Initializer.CONFIG != null) Initializer.CONFIG.lodEnabled = true;
                PresetBenchmark.applyPreset(preset);
                // Set after applyPreset, so the aoff token wins over any value the preset wrote.
                if (Initializer.CONFIG != null) Initializer.CONFIG.animateOnlyVisibleTextures = !animAll;
                // Frame-generation ablation: run the preset with frame generation turned off.
                if (noFg && Initializer.CONFIG != null) {
                    Initializer.CONFIG.smart.remove("frameGeneration");
                    Initializer.CONFIG.frameGeneration = false;
                    FrameGen.setEnabled(false);
                }
                // LOD is switched off after the preset, and applyConfig pushes that change into
                // LodSystem.
                if (off && Initializer.CONFIG != null) {
                    Initializer.CONFIG.lodEnabled = false;
                    LodSystem.applyConfig(Initializer.CONFIG);
                }
                return true;
            }
            // Columns with no known preset name start from the neutral baseline, and names
            // starting with lod then re-enable LOD at the parsed horizon.
            neutral();
            if (name.startsWith("lod") && Initializer.CONFIG != null) {
                Initializer.CONFIG.lodEnabled = true;
                Initializer.CONFIG.lodDistance = horizon;
                LodSystem.applyConfig(Initializer.CONFIG);
            }
            return false;
        };
        CrossBench.register();
    }

    /**
     * Shared only by the busy hook; -1 means no sample count has been seen yet.
     */
    private static long lastSamples = -1, lastGenNs;

    // Resets the tuned settings to a neutral baseline and applies them.
    private static void neutral() {
        Config c = Initializer.CONFIG;
        // Without a loaded config nothing is reset, including FramePacer and the sampler state
        // below.
        if (c == null) return;
        c.smart.clear();
        c.idleFrameLimit = false;
        c.lodEnabled = false;
        c.renderScale = 100;
        c.dynamicResolution = false;
        c.temporalUpscale = false;
        c.fxaa = false;
        c.sharpness = 0;
        c.frameGeneration = false;
        c.lowLatency = false;
        c.anisotropy = 1;
        c.ambientOcclusion = 1;
        FramePacer.lowLatency = false;
        // Config fields are written first and then pushed out, while the FramePacer and
        // SamplerManager statics are set directly.
        ReFine.applyConfig(c);
        LodSystem.applyConfig(c);
        SamplerManager.anisotropy = 1;
        SamplerManager.invalidate();
        Minecraft.m_91087_().m_91088_();
    }

    /**
     * Counter snapshots taken when a measurement starts and subtracted in the extra hook.
     */
    private static long scheduled0, uploaded0, start0, anim0, animSkip0;
}
