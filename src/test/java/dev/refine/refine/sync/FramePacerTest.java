package dev.refine.refine.sync;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Runs under Xvfb (the pacer pumps window events). */
class FramePacerTest {
    @Test
    void aMissedFrameResyncsTheDeadlineInsteadOfBursting() throws Exception {
        assertTrue(GLFW.glfwInit());
        // A static switch, turned off again at the end so later callers are not paced.
        FramePacer.enabled = true;
        long start = System.nanoTime();
        assertTrue(FramePacer.limit(50));                // a fresh baseline, then a 20 ms period
        assertTrue(System.nanoTime() - start >= 20_000_000L);
        assertTrue(FramePacer.waitMs() > 0);
        Thread.sleep(70);                                // a frame that overran more than two periods
        long missed = System.nanoTime();
        // At 50 fps the period is 1000 / 50 = 20 ms.
        FramePacer.limit(50);
        FramePacer.limit(50);
        // The next frame is a full period after the late one, not a catch-up frame at once.
        assertTrue(System.nanoTime() - missed >= 20_000_000L);
        FramePacer.enabled = false;
        assertFalse(FramePacer.limit(50));
    }
}
