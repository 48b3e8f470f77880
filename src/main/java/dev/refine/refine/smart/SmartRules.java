/*
 * Holds the decision rules behind the smart options: hardware tiers for render, simulation and LOD
 * distance, frame-limit and upscaling choices, and on/off tests for frame generation and low
 * latency built from measured CPU, GPU and wait times. The static rules keep no state; the two
 * nested classes do. Governor turns a pressure ratio over time into a level from 0 to 3, which the
 * Settings rules map to particles, clouds, entity distance and shadows, while Hysteresis debounces
 * a wanted/unwanted pair of tests into a stable boolean. Times are passed in as milliseconds, so
 * the caller supplies the clock.
 */
package dev.refine.refine.smart;

import java.util.List;

public final class SmartRules {

    public static final int SCALE_FLOOR = 75;

    private SmartRules() {}

    // =========================================================================
    // Captured vanilla baseline
    // =========================================================================

    public static final List<String> MUTATED_OPTIONS = List.of(
            "biomeBlend",
            "renderDistance",
            "simulationDistance",
            "graphics",
            "particles",
            "clouds",
            "ambientOcclusion",
            "mipmaps",
            "entityDistance",
            "entityShadows",
            "culling"
    );

    // =========================================================================
    // Frame budget
    // =========================================================================

    /** Ceiling for the quality frame target. */
    public static final int QUALITY_FPS = 144;

    public static int qualityFps(int budgetFps) {
        // Clamps the budget into 10..144; e.g. 240 gives 144 and 5 gives 10.
        return Math.max(10, Math.min(QUALITY_FPS, budgetFps));
    }

    public static int frameLimit(int refreshRate, boolean frameGeneration) {
        if (refreshRate <= 0) {
            // An unknown refresh rate of 0 or below falls back to the 260 cap.
            return 260;
        }
        // With frame generation only half the refresh rate is rendered; e.g. 144 Hz gives 72, and
        // 40 Hz gives 20, which is raised to the floor of 30.
        int fps = frameGeneration ? refreshRate / 2 : refreshRate;
        return Math.max(30, Math.min(260, fps));
    }

    // =========================================================================
    // FSR 1 (sharpness / FXAA)
    // =========================================================================

    public static int sharpness(boolean temporal, boolean upscaled) {
        return temporal ? 25 : upscaled ? 20 : 0;
    }

    public static boolean fxaa(boolean temporal) {
        return !temporal;
    }

    public static int anisotropy(boolean discreteGpu) {
        return discreteGpu ? 16 : 8;
    }

    // =========================================================================
    // Hardware tuning
    // =========================================================================

    /**
     * Biome blend radius (0=off,1=3x3,2=5x5,3=7x7,4=9x9). Like {@link #ambientOcclusion} it scales with
     * CPU threads rather than VRAM.
     */
    public static int biomeBlend(int cpuThreads) {
        return cpuThreads >= 8 ? 2 : cpuThreads >= 4 ? 1 : 0;
    }

    public static int lodDistance(long vramMiB, boolean discreteGpu) {
        // Without a discrete GPU, VRAM counts as at most 2048 MiB, so such a device tops out at
        // 128; a discrete GPU with 8192 MiB gives 256.
        long vram = discreteGpu ? vramMiB : Math.min(vramMiB, 2048L);
        return vram >= 8192 ? 256 : vram >= 4096 ? 192 : vram >= 2048 ? 128 : 64;
    }

    public static int lodQuality(long vramMiB, boolean discreteGpu) {
        if (!discreteGpu) {
            return 0;
        }
        return vramMiB >= 16384 ? 2 : vramMiB >= 3072 ? 1 : 0;
    }

    // =========================================================================
    // CPU model
    // =========================================================================

    public static double cpuMs(double intervalMs, double waitMs) {
        // CPU-busy time within one frame interval: the wait is subtracted, negative waits count as
        // 0, and the result never drops below 0; e.g. a 16 ms interval with a 5 ms wait gives 11.
        return Math.max(0, intervalMs - Math.max(0, waitMs));
    }

    public static double frameCost(double intervalMs, double waitMs, double gpuMs) {
        // A frame costs whichever side is slower; e.g. 11 ms of CPU and 14 ms of GPU gives 14.
        return Math.max(cpuMs(intervalMs, waitMs), Math.max(0, gpuMs));
    }

    public static boolean frameGenWanted(double costFps, int refreshRate) {
        // The wanted and unwanted tests leave a gap so the choice does not flicker: at 144 Hz
        // frame generation is wanted from 40 up to 108 fps, unwanted only at 136.8 fps or more or
        // below 32, and between those bands the current state holds.
        return refreshRate >= 100 && costFps >= 40.0 && costFps < 0.75 * refreshRate;
    }

    public static boolean frameGenUnwanted(double costFps, int refreshRate) {
        return refreshRate < 100 || costFps >= 0.95 * refreshRate || costFps < 32.0;
    }

    public static boolean lowLatencyWanted(boolean frameGeneration, double gpuMs, double cpuMs, double budgetMs) {
        double cost = Math.max(cpuMs, gpuMs);
        if (frameGeneration) {
            // With frame generation on, only the GPU-bound test counts; e.g. 12 ms of GPU and 8 ms
            // of CPU gives a cost of 12, and 12 >= 10.2, so it is wanted.
            return cost > 0 && gpuMs >= 0.85 * cost;
        }
        // Without frame generation, CPU plus GPU must fit the budget, the cost must fill at least
        // half of it, and the rate must reach 50 fps; e.g. budget 16.7, GPU 10 and CPU 5 passes
        // every test.
        return cost > 0 && gpuMs >= 0.85 * cost && cpuMs + gpuMs <= budgetMs
                && cost >= 0.5 * budgetMs && 1000.0 / cost >= 50.0;
    }

    public static boolean lowLatencyUnwanted(boolean frameGeneration, double gpuMs, double cpuMs, double budgetMs) {
        double cost = Math.max(cpuMs, gpuMs);
        if (frameGeneration) {
            return cost <= 0 || gpuMs < 0.75 * cost;
        }
        // Each off test is looser than its on test (75% against 85%, 1.1 times the budget, 40% of
        // the budget, 45 fps), so the state holds in between.
        return cost <= 0 || gpuMs < 0.75 * cost || cpuMs + gpuMs > 1.1 * budgetMs
                || cost < 0.4 * budgetMs || 1000.0 / cost < 45.0;
    }

    // =========================================================================
    // Governor
    // =========================================================================

    public static final class Governor {
        public static final int MAX_LEVEL = 3;

        private int level;
        /**
         * overSince and underSince mark when pressure entered the current high or low run, and are
         * -1 when no such run is going on.
         */
        private long overSince = -1;
        private long underSince = -1;
        /**
         * Starting at half of Long.MIN_VALUE makes nowMs minus it a huge positive number without
         * overflow, so the first change is never held back by the 5 s gap.
         */
        private long lastChange = Long.MIN_VALUE / 2;
        private long lastRestore = Long.MIN_VALUE / 2;
        private long restoreDelay = 8000;

        public int level() {
            return this.level;
        }

        public long restoreDelay() {
            return this.restoreDelay;
        }

        public void reset() {
            this.level = 0;
            this.underSince = -1;
            this.overSince = -1;
            this.restoreDelay = 8000;
            this.lastRestore = Long.MIN_VALUE / 2;
            this.lastChange = Long.MIN_VALUE / 2;
        }

        public int update(double pressure, long nowMs) {
            // After two minutes without a level change, the restore delay returns to 8 s.
            if (nowMs - this.lastChange > 120_000) {
                this.restoreDelay = 8000;
            }

            if (pressure > 1.15) {
                this.underSince = -1;
                if (this.overSince < 0) {
                    this.overSince = nowMs;
                }
                // Raising needs 3 s of continuous overload and 5 s since any change; e.g. overload
                // held from t=0 raises the level at 3 s, 8 s and 13 s.
                if (this.level < MAX_LEVEL
                        && nowMs - this.overSince >= 3000
                        && nowMs - this.lastChange >= 5000) {
                    // If a level was restored shortly before pressure climbed back, double the delay
                    // before the next restore, capped at 60s.
                    if (nowMs - this.lastRestore < 30_000) {
                        // e.g. 8 s becomes 16 s, then 32 s, then 60 s.
                        this.restoreDelay = Math.min(60_000, this.restoreDelay * 2);
                    }
                    this.level++;
                    this.lastChange = nowMs;
                    this.overSince = nowMs;
                }
            } else if (pressure < 0.80) {
                this.overSince = -1;
                if (this.underSince < 0) {
                    this.underSince = nowMs;
                }
                if (this.level > 0
                        // Recover one level at a time, and only after the pressure has stayed low
                        // for restoreDelay.
                        && nowMs - this.underSince >= this.restoreDelay
                        && nowMs - this.lastChange >= 5000) {
                    this.level--;
                    this.lastRestore = nowMs;
                    this.lastChange = nowMs;
                    // Fresh dwell for the next step down, so the ladder unwinds one level every
                    // restoreDelay rather than decaying all at once.
                    this.underSince = nowMs;
                }
            } else {
                // Pressure from 0.80 to 1.15 is the dead band: both dwell timers restart and the
                // level stays as it is.
                this.underSince = -1;
                this.overSince = -1;
            }
            return this.level;
        }
    }

    // =========================================================================
    // Settings
    // =========================================================================

    public static boolean reducedParticles(int level) {
        // Level 1 reduces particles and switches clouds to fast; level 2 adds entity distance 75
        // instead of 100.
        return level >= 1;
    }

    public static boolean fastClouds(int level) {
        return level >= 1;
    }

    public static int entityDistance(int level) {
        return level >= 2 ? 75 : 100;
    }

    /** Strongest step drops entity shadows. */
    public static boolean entityShadows(int level) {
        return level < Governor.MAX_LEVEL;
    }

    // =========================================================================
    // Memory
    // =========================================================================

    /** Base render distance from CPU threads, heap, VRAM and whether the GPU is discrete. */
    public static int renderDistance(int cpuThreads, long heapMiB, long vramMiB, boolean discreteGpu) {
        // Tiers are checked from the highest down and the first match wins; e.g. 8 threads, 2048
        // MiB heap and a non-discrete GPU with 2048 MiB VRAM gives 12, while 6 threads with 1500
        // MiB heap gives 10.
        if (cpuThreads >= 12 && heapMiB >= 4000 && discreteGpu && vramMiB >= 6144) {
            return 16;
        }
        if (cpuThreads >= 8 && heapMiB >= 1800 && (discreteGpu || vramMiB >= 2048)) {
            return 12;
        }
        if (cpuThreads >= 6 && heapMiB >= 1500) {
            return 10;
        }
        return 8;
    }

    /**
     * Highest render distance this hardware may climb to; scales with heap on discrete GPUs with at
     * least 4 GiB VRAM and 8+ threads, and is never below {@code base}.
     */
    public static int renderDistanceCap(int cpuThreads, long heapMiB, long vramMiB, boolean discreteGpu, int base) {
        if (cpuThreads >= 8 && discreteGpu && vramMiB >= 4096) {
            // e.g. 8 threads and a discrete GPU with 8192 MiB VRAM and 3000 MiB heap gives 20; a
            // heap under 1800 MiB falls back to base.
            int byMemory = heapMiB >= 6144 ? 32
                    : heapMiB >= 4096 ? 24
                    : heapMiB >= 2800 ? 20
                    : heapMiB >= 1800 ? 16
                    : base;
            return Math.max(base, byMemory);
        }
        return base;
    }

    /**
     * One render-distance decision: clamps into {@code [base, cap]}, steps down by {@link #RD_STEP} under
     * memory pressure or sustained overload, and up by {@link #RD_STEP} after sustained headroom and the
     * cooldown. Hysteresis is the caller's.
     */
    public static int renderDistanceStep(int current, int base, int cap, long headroomMs, long overloadMs,
                                         boolean memoryPressure, long sinceChangeMs) {
        // An out-of-range current is only clamped on this call, with no step; e.g. current 28 with
        // cap 24 returns 24.
        int clamped = Math.max(base, Math.min(cap, current));
        if (clamped != current) {
            return clamped;
        }
        // Stepping down is checked first, so memory pressure wins over headroom; e.g. current 20,
        // base 12 and 3000 ms of overload gives 16.
        if (current > base && (memoryPressure || overloadMs >= RD_DOWN_MS)) {
            return Math.max(base, current - RD_STEP);
        }
        if (current < cap && headroomMs >= RD_UP_MS && sinceChangeMs >= RD_COOLDOWN_MS) {
            // e.g. current 22, cap 24, 8000 ms of headroom and 15000 ms since the last change
            // gives 24, not 26.
            return Math.min(cap, current + RD_STEP);
        }
        return current;
    }

    /** Chunks per render-distance step. */
    public static final int RD_STEP = 4;
    public static final long RD_UP_MS = 8000;
    public static final long RD_DOWN_MS = 3000;
    public static final long RD_COOLDOWN_MS = 15000;

    public static final double RD_HEADROOM = 0.45;
    public static final double RD_OVERLOAD = 0.90;
    /** Heap-use fractions for the render-distance climb and step-down. */
    public static final double RD_HEAP_UP = 0.60;
    public static final double RD_HEAP_DOWN = 0.85;

    /** Simulation distance from CPU threads, clamped to the render distance and never below 5. */
    public static int simulationDistance(int cpuThreads, int renderDistance) {
        // The floor of 5 wins over the render distance, so a render distance of 3 still gives 5;
        // e.g. 12 threads with render distance 8 gives 8.
        int byCpu = cpuThreads >= 12 ? 10 : cpuThreads >= 8 ? 8 : 6;
        return Math.max(5, Math.min(renderDistance, byCpu));
    }

    public static boolean fancyGraphics(boolean discreteGpu, long vramMiB) {
        return discreteGpu || vramMiB >= 2048;
    }

    /** 2 with 8 or more CPU threads, otherwise 1. */
    public static int ambientOcclusion(int cpuThreads) {
        return cpuThreads >= 8 ? 2 : 1;
    }

    /** Texture mipmap level, fixed at 4. */
    public static int mipmaps() {
        return 4;
    }

    // =========================================================================
    // TAAU
    // =========================================================================

    public static final long TAAU_OFF_MS = 3000;
    public static final long TAAU_COOLDOWN_MS = 1000;

    /** Temporal upscaling whenever any upscaling is in play. */
    public static boolean temporal(boolean smartScale, int manualScalePercent) {
        // Unlike temporalNow, smart scale counts as upscaling here even while it renders at
        // native.
        return smartScale || manualScalePercent < 100;
    }

    /**
     * Per-frame temporal selection: with smart scale only while rendering below native, otherwise
     * whenever the manual scale is below 100%.
     */
    public static boolean temporalNow(boolean smartScale, int manualScalePercent, boolean belowNative) {
        return smartScale ? belowNative : manualScalePercent < 100;
    }

    /** 2 with 8 or more CPU threads, otherwise 1. */
    public static int culling(int cpuThreads) {
        return cpuThreads >= 8 ? 2 : 1;
    }

    /** Smart-scale bias in percent. */
    public static int smartScaleBiasPercent() {
        return 87;
    }

    // =========================================================================
    // Hysteresis
    // =========================================================================

    public static final class Hysteresis {

        private final long onDelay;
        private final long offDelay;
        private final long cooldown;
        private boolean on;
        private long since = -1;
        /**
         * lastSwitch starts at half of Long.MIN_VALUE, so the first switch is not held back by the
         * cooldown and the subtraction cannot overflow.
         */
        private long lastSwitch = Long.MIN_VALUE / 2;

        public Hysteresis(long onDelayMs, long offDelayMs, long cooldownMs) {
            this.onDelay = onDelayMs;
            this.offDelay = offDelayMs;
            this.cooldown = cooldownMs;
        }

        public boolean on() {
            return this.on;
        }

        public void reset(boolean value) {
            this.on = value;
            this.since = -1;
            this.lastSwitch = Long.MIN_VALUE / 2;
        }

        public boolean update(boolean wantOn, boolean wantOff, long nowMs) {
            // Only a move away from the current state is considered: while on, only wantOff
            // matters, and while off, only wantOn.
            boolean flip = this.on ? wantOff : wantOn;
            if (!flip) {
                // Any call without a flip request restarts the dwell, so the delay needs one
                // unbroken run of requests.
                this.since = -1;
                return this.on;
            }
            if (this.since < 0) {
                this.since = nowMs;
            }

            long delay = this.on ? this.offDelay : this.onDelay;
            // Both the delay for this direction and the cooldown since the last switch must pass;
            // e.g. with an on delay of 2000 and a cooldown of 1000, wantOn held from t=0 turns it
            // on at t=2000, and wantOff from t=2500 with an off delay of 3000 turns it off at
            // t=5500.
            if (nowMs - this.since >= delay && nowMs - this.lastSwitch >= this.cooldown) {
                this.on = !this.on;
                this.lastSwitch = nowMs;
                this.since = -1;
            }
            return this.on;
        }
    }
}
