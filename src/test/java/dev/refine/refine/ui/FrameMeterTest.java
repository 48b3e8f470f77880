package dev.refine.refine.ui;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

class FrameMeterTest {
    private static FrameWindow.Stats frames(int n, long ms) throws Exception {
        for (int i = 0; i < n; i++) {
            // Each frame is a START and END pair; the sleep after it sets the interval.
            MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END));
            Thread.sleep(ms);
        }
        Thread.sleep(260);   // past the 250 ms refresh
        return FrameMeter.stats();
    }

    @Test
    void ratesAndLowsComeFromFrameTimesAndAPauseRestartsTheWindow() throws Exception {
        FrameMeter.register();
        FrameWindow.Stats s = frames(20, 15);
        // 19 intervals of at least 15 ms; the 260 ms wait after the last frame is no frame yet.
        assertEquals(19, s.frames);
        // 15 ms frames cap the rate at 1000 / 15 ≈ 66.7 fps.
        assertTrue(s.fps <= 67 && s.fps > 10, "fps " + s.fps);
        assertEquals(1000 / s.avgMs, s.fps, 1e-6);
        assertTrue(s.low1 <= s.fps);

        // Over 5 s without a frame: the gap is a pause, not a slow frame, and the window starts over.
        Thread.sleep(5_100);
        s = frames(4, 20);
        // Four frames give three intervals; the 5 s gap before them is not one.
        assertEquals(3, s.frames);
        assertTrue(s.low1 > 10, "low " + s.low1);
    }
}
