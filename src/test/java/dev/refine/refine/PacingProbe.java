/*
 * Drives a client through its real loop to measure FramePacer, then the light-update pacing in
 * ReFinePace. A render-tick listener counts frames in two timed windows: 0.6 s at a 40 fps cap,
 * then 0.6 s after m_7440_(false) and a 260 cap. After that it stops the loop. When m_91374_
 * returns, a world is created and 3000 busy-wait tasks are queued as light updates. Repeated
 * m_194141_ calls then check how many run per call with pacing on, off, and on a shorter queue.
 */
package dev.refine.refine;

import static org.junit.jupiter.api.Assertions.*;

import dev.refine.Initializer;
import dev.refine.config.Config;
import dev.refine.refine.sync.FramePacer;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.lwjgl.glfw.GLFW;

/** Runs inside the launcher's game class loader for launch.PacingMixinTest, on the mixed-in stand-ins. */
public final class PacingProbe {
    public static void run(Path dir) {
        Minecraft mc = new Minecraft(dir.toFile(), 64, 64);
        Initializer.CONFIG = new Config();
        FramePacer.enabled = true;
        GLFW.glfwSetCursorPos(mc.m_91268_().m_85439_(), 500, 500);   // the pointer is off the window

        // The loop: 0.6 s capped at 40 fps, then 0.6 s unfocused and unhovered at "unlimited".
        int[] frames = new int[2];
        // Taken once before the loop, so every phase is timed from the same origin.
        long start = System.nanoTime();
        MinecraftForge.EVENT_BUS.addListener((TickEvent.RenderTickEvent e) -> {
            long ms = (System.nanoTime() - start) / 1_000_000L;
            // RenderTickEvent fires for both START and END, so counting only END counts each frame
            // once.
            if (e.phase != TickEvent.Phase.END) return;
            if (ms < 600) frames[0]++;
            else if (ms < 700) {
                mc.m_7440_(false);
                mc.m_91268_().m_85380_(260);
            } else if (ms < 1300) frames[1]++;
            else mc.m_91395_();
        });
        mc.m_91268_().m_85380_(40);
        mc.m_91374_();
        // At 40 fps, 0.6 s is 24 frames; the bounds allow 12 to 25.
        assertTrue(frames[0] >= 12 && frames[0] <= 25, "40 fps cap: " + frames[0] + " frames in 0.6 s");
        // 9 to 19 frames in 0.6 s means about 15 to 32 fps while idle.
        assertTrue(frames[1] >= 9 && frames[1] <= 19, "idle: " + frames[1] + " frames in 0.6 s");
        // A positive wait shows the pacer actually slept.
        assertTrue(FramePacer.waitMs() > 0);

        // Light updates: a budget's worth of a deep queue, all of it without pacing, a tenth of a short one.
        mc.m_231466_().m_233157_("light", new LevelSettings("light", GameType.CREATIVE, false, Difficulty.PEACEFUL,
                        true, new GameRules(), WorldDataConfiguration.f_244649_), new WorldOptions(1L, false, false),
                regs -> regs.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226437_).m_203334_().m_247748_());
        ClientLevel level = mc.f_91073_;
        int[] ran = new int[1];
        // Each task spins 0.1 ms, so the 3000 cost about 300 ms in all.
        for (int i = 0; i < 3000; i++) {
            level.queueLightUpdate(() -> {
                ran[0]++;
                for (long end = System.nanoTime() + 100_000L; System.nanoTime() < end; ) Thread.onSpinWait();
            });
        }
        level.m_194141_();
        // At most 100 tasks means no more than about 10 ms spent in one call.
        assertTrue(ran[0] >= 1 && ran[0] <= 100, ran[0] + " tasks of 0.1 ms in one frame");
        // Tasks that did not run stay queued, and lightBacklog counts them.
        assertEquals(3000 - ran[0], ReFinePace.lightBacklog);
        ReFinePace.lightEnabled = false;
        // With pacing off, one call drains the whole remaining queue.
        level.m_194141_();
        assertEquals(3000, ran[0]);
        ReFinePace.lightEnabled = true;
        for (int i = 0; i < 500; i++) level.queueLightUpdate(() -> ran[0]++);
        level.m_194141_();
        // With pacing on, 500 cheap tasks run a tenth, 50, taking the total from 3000 to 3050 and
        // leaving 450.
        assertEquals(3050, ran[0]);
        assertEquals(450, ReFinePace.lightBacklog);
    }
}
