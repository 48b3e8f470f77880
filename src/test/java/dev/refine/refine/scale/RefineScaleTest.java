/*
 * Checks how ReFine.applyConfig carries settings into RefineScale and FrameGen, and how the frame
 * budget follows the frame-rate options. It also checks that every per-frame hook runs without a
 * GPU device, and how temporal jitter and motion validity change frame by frame. All tests share
 * one client built once under a temporary run directory, and the static state they touch persists
 * between tests, so the jitter test clears the private redirecting flag itself.
 */
package dev.refine.refine.scale;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.refine.config.Config;
import dev.refine.refine.ReFine;
import dev.refine.refine.core.GpuFrameTimer;
import dev.refine.refine.framegen.FrameGen;

import java.lang.reflect.Field;
import java.nio.file.Path;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs under Xvfb: the client stand-in opens a GLFW window. */
class RefineScaleTest {
    @TempDir static Path run;
    static Minecraft mc;

    @BeforeAll
    static void client() {
        System.setProperty("refine.rundir", run.toString());
        mc = new Minecraft(run.toFile(), 320, 240);
    }

    /**
     * Dynamic resolution is always on here; names passed in smart hand those settings to Smart, so
     * the explicit values given for them are replaced.
     */
    private static Config config(int scale, boolean temporal, boolean fxaa, int sharpness, boolean fg, String... smart) {
        Config c = new Config();
        c.renderScale = scale;
        c.dynamicResolution = true;
        c.temporalUpscale = temporal;
        c.fxaa = fxaa;
        c.sharpness = sharpness;
        c.frameGeneration = fg;
        c.smart.addAll(java.util.List.of(smart));
        return c;
    }

    @Test
    void settingsReachScaleAndFrameGenerationAndSmartOwnsItsKeys() {
        // Scale 30 is lifted to 50 and sharpness 400 is cut to 150.
        ReFine.applyConfig(config(30, false, true, 400, true));
        assertEquals(50, RefineScale.scalePercent);
        assertEquals(0.5f, RefineScale.currentScale());   // dynamic only raises it once the GPU timer runs
        assertTrue(RefineScale.dynamic && RefineScale.fxaa && FrameGen.active());
        assertFalse(RefineScale.temporal);
        assertEquals(150, RefineScale.sharpenPercent);

        // Every setting is Smart-owned here, so the 100 scale, the disabled temporal upscale and
        // the zero sharpness are all replaced by Smart's choices.
        ReFine.applyConfig(config(100, false, true, 0, false, "renderScale", "temporalUpscale", "sharpness", "fxaa", "frameGeneration"));
        assertEquals(75, RefineScale.scalePercent);
        assertTrue(RefineScale.dynamic && RefineScale.temporal);   // Smart: temporal while below native
        assertFalse(RefineScale.fxaa);                               // TAAU does the anti-aliasing
        assertEquals(25, RefineScale.sharpenPercent);
        assertTrue(FrameGen.active());                               // frame generation left to Smart's tuner
    }

    @Test
    void theBudgetFollowsTheFrameLimitAndFrameGenerationHalvesIt() {
        FrameGen.setEnabled(false);
        mc.f_91066_.m_231817_().m_231514_(false);
        mc.f_91066_.m_232035_().m_231514_(200);
        // With frame generation off the budget is one frame at the limit, 1000 / 200 = 5 ms, while
        // the quality budget stays at 1000 / 144, about 6.94 ms.
        assertEquals(1000.0 / 200, RefineScale.budgetMs(), 1e-9);
        assertEquals(1000.0 / 144, RefineScale.qualityBudgetMs(), 1e-9);   // never under a 144 fps frame
        FrameGen.setEnabled(true);
        // Frame generation halves the rendered rate from 200 to 100, doubling the budget to 10 ms.
        assertEquals(1000.0 / 100, RefineScale.budgetMs(), 1e-9);
        mc.f_91066_.m_232035_().m_231514_(260);   // uncapped: the refresh rate (at least 30), halved for frame generation
        assertEquals(1000.0 / Math.max(30, Math.max(30, mc.m_91268_().m_85377_()) / 2), RefineScale.budgetMs(), 1e-9);
        FrameGen.setEnabled(false);
    }

    @Test
    void withoutADeviceEveryHookOfTheFrameTakesItsNoGpuPath() {
        ReFine.applyConfig(config(50, true, true, 50, true));
        Matrix4f projection = new Matrix4f().perspective(1.2f, 4 / 3f, 0.05f, 256f);
        Matrix4f unjittered = new Matrix4f(projection);
        int[] viewport = new int[4];
        Camera camera = new Camera();

        // The hooks are called in frame order, and each must fall through without a device.
        RefineScale.onFrameStart();
        RefineScale.beginWorld();
        RefineTemporal.onProjection(projection);
        RefineTemporal.onLevel(new PoseStack(), camera, 0.5f);
        RefineScale.beforeTranslucent();
        RefineScale.beforeHand();
        assertFalse(RefineScale.mapViewport(0, 0, 320, 240, viewport));
        RefineScale.endWorld();
        GpuFrameTimer.begin(null, 0, 2);
        GpuFrameTimer.end(null, 0);
        GpuFrameTimer.collect(0);
        FrameGen.record();

        assertFalse(RefineScale.isRedirecting());
        // The projection still equals its untouched copy, so no jitter was applied.
        assertEquals(unjittered, projection);
        assertNull(RefineScale.describe());           // no frame is recording, so scaling is off
        assertFalse(FrameGen.generated());
        assertFalse(RefineTemporal.motionValid());
        assertFalse(GpuFrameTimer.available());        // the lens shows GPU n/a
        assertTrue(GpuFrameTimer.smoothedMs() <= 0);
    }

    @Test
    void jitterWalksTheHaltonPhasesAndMotionNeedsTwoCapturedFramesCloseTogether() throws Exception {
        Field redirecting = RefineScale.class.getDeclaredField("redirecting");
        redirecting.setAccessible(true);
        // Reflection sets the private static flag that beginWorld leaves on with a device; the
        // finally block clears it so later tests see it off.
        redirecting.set(null, true);   // as beginWorld leaves it on a device
        // The first eight terms of the base-2 and base-3 Halton sequences, one pair per jitter
        // phase.
        float[] h2 = {.5f, .25f, .75f, .125f, .625f, .375f, .875f, .0625f};
        float[] h3 = {1 / 3f, 2 / 3f, 1 / 9f, 4 / 9f, 7 / 9f, 2 / 9f, 5 / 9f, 8 / 9f};
        Entity player = new Entity(null, 0.6f, 1.8f, 1.62f) {};
        Camera camera = new Camera();
        double[] moves = {0, 0, 5, 20, 0, 0, 0, 0, 0};
        // Frame 0 has no previous captured frame; frames 1 and 2 move 0 and 5 blocks; frame 3
        // jumps 20; frame 4 is not captured and frame 5 follows it. Only frames 1, 2 and 6 to 8
        // therefore give valid motion.
        boolean[] valid = {false, true, true, false, false, false, true, true, true};
        try {
            // A warm-up frame without jitter loads the classes, so no slow first frame turns the walk order on;
            // the uncaptured frame after it leaves frame 0 without a previous frame.
            RefineTemporal.beginWorld(false, 200, 100, 1f);
            camera.setup(player, 1f);
            RefineTemporal.onProjection(new Matrix4f());
            RefineTemporal.onLevel(new PoseStack(), camera, 1f);
            RefineTemporal.beginWorld(false, 200, 100, 1f);
            assertFalse(RefineTemporal.motionValid() || RefineTemporal.describeJitter().contains("walk"));
            for (int frame = 0; frame < 9; frame++) {
                RefineTemporal.beginWorld(true, 200, 100, 1f);
                Matrix4f m = new Matrix4f();
                RefineTemporal.onProjection(m);
                // The amplitude is read from the percentage that starts describeJitter's text,
                // e.g. 100% gives 1.
                float amp = Integer.parseInt(RefineTemporal.describeJitter().split("%")[0]) / 100f;
                // 8 phases at full scale, so frame 8 starts the cycle again.
                assertEquals(2 * (h2[frame % 8] - .5f) * amp / 200, m.m30(), 1e-4);
                assertEquals(-2 * (h3[frame % 8] - .5f) * amp / 100, m.m31(), 1e-4);
                player.m_6034_(player.m_20185_() + moves[frame], 64, 0);
                player.f_19854_ = player.m_20185_();
                camera.setup(player, 1f);
                // Frame 4 is not captured, so frame 5 has no previous frame either; frame 3 jumps 20 blocks.
                if (frame != 4) RefineTemporal.onLevel(new PoseStack(), camera, 1f);
                assertEquals(valid[frame], RefineTemporal.motionValid(), "frame " + frame);
            }
        } finally {
            redirecting.set(null, false);
        }
    }
}
