/*
 * Connects the rules in SmartRules to the running client by gathering hardware figures (CPU
 * threads, maximum heap, device-local VRAM, whether the GPU is discrete) and passing them to the
 * matching rule. It also reads and edits the set of option keys in the shared config that are
 * under smart control, and the string constants name those keys.
 */
package dev.refine.refine.smart;

import dev.refine.Initializer;
import dev.refine.vulkan.device.Device;
import dev.refine.vulkan.device.DeviceManager;

import java.util.LinkedHashSet;

import net.minecraft.client.Minecraft;

public final class Smart {

    public static final String FRAME_LIMIT = "frameLimit";
    public static final String RENDER_SCALE = "renderScale";
    public static final String SHARPNESS = "sharpness";
    public static final String FXAA = "fxaa";
    public static final String FRAME_GENERATION = "frameGeneration";
    public static final String LOW_LATENCY = "lowLatency";
    public static final String ANISOTROPY = "anisotropy";

    public static final String BIOME_BLEND = "biomeBlend";
    public static final String PARTICLES = "particles";
    public static final String CLOUDS = "clouds";
    public static final String ENTITY_DISTANCE = "entityDistance";
    public static final String LOD_DISTANCE = "lodDistance";
    public static final String LOD_QUALITY = "lodQuality";

    public static final String RENDER_DISTANCE = "renderDistance";
    public static final String SIMULATION_DISTANCE = "simulationDistance";
    public static final String GRAPHICS = "graphics";
    public static final String AMBIENT_OCCLUSION = "ambientOcclusion";
    public static final String MIPMAPS = "mipmaps";
    public static final String ENTITY_SHADOWS = "entityShadows";
    public static final String TEMPORAL = "temporalUpscale";
    public static final String CULLING = "culling";

    private Smart() {}

    /**
     * Returns false while the config or its smart set has not been created yet, so it can be
     * called before the config loads.
     */
    public static boolean on(String key) {
        return Initializer.CONFIG != null
                && Initializer.CONFIG.smart != null
                && Initializer.CONFIG.smart.contains(key);
    }

    public static int cpuThreads() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static long heapMiB() {
        // maxMemory returns bytes, and shifting right by 20 divides by 1,048,576; e.g. 4294967296
        // bytes becomes 4096 MiB.
        return Runtime.getRuntime().maxMemory() >> 20;
    }

    public static long vramMiB() {
        return DeviceManager.deviceLocalMiB();
    }

    public static boolean discreteGpu() {
        Device device = DeviceManager.device;
        return device != null && device.isDiscrete();
    }

    public static int renderDistance() {
        return SmartRules.renderDistance(cpuThreads(), heapMiB(), vramMiB(), discreteGpu());
    }

    public static int renderDistanceCap() {
        return SmartRules.renderDistanceCap(cpuThreads(), heapMiB(), vramMiB(), discreteGpu(), renderDistance());
    }

    public static int simulationDistance() {
        // When render distance is smart-controlled the computed value is used, otherwise the value
        // read through the Minecraft client, so the simulation distance is clamped to the distance
        // that actually applies.
        int rd = on(RENDER_DISTANCE)
                ? renderDistance()
                : Minecraft.m_91087_().f_91066_.m_231984_().m_231551_();
        return SmartRules.simulationDistance(cpuThreads(), rd);
    }

    public static int simulationDistanceFor(int draftRenderDistance) {
        // A draft of 1 or less counts as unset and falls back to the hardware-based render
        // distance; e.g. draft 1 with 8 threads and a computed distance of 12 gives 8.
        return SmartRules.simulationDistance(cpuThreads(),
                draftRenderDistance > 1 ? draftRenderDistance : renderDistance());
    }

    public static boolean fancyGraphics() {
        return SmartRules.fancyGraphics(discreteGpu(), vramMiB());
    }

    public static int ambientOcclusion() {
        return SmartRules.ambientOcclusion(cpuThreads());
    }

    public static int culling() {
        return SmartRules.culling(cpuThreads());
    }

    public static void set(String key, boolean value) {
        if (Initializer.CONFIG == null) {
            return;
        }
        if (Initializer.CONFIG.smart == null) {
            // The set is created on the first write, and LinkedHashSet keeps keys in the order
            // they were enabled.
            Initializer.CONFIG.smart = new LinkedHashSet<>();
        }
        if (value) {
            Initializer.CONFIG.smart.add(key);
        } else {
            Initializer.CONFIG.smart.remove(key);
        }
    }
}
