package dev.refine.refine.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.NativeImage;

import dev.refine.Initializer;
import dev.refine.forge.ReFineMod;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs under Xvfb. The HUD as the mod wires it: frames, then Gui's F3 text and RenderGuiEvent.Post. */
class LensOverlayTest {
    @TempDir Path run;
    Minecraft mc;
    /**
     * Stays -1 until the debug text event reaches the listener below.
     */
    int linesLeft = -1;

    private NativeImage frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START));
            // Clears the main target each frame so the screenshot holds only what this frame drew.
            mc.m_91385_().m_83954_(false);
            mc.f_91065_.m_280421_(new GuiGraphics(mc), 0);
            Thread.sleep(15);
        }
        return Screenshot.m_92279_(mc.m_91385_());
    }

    @Test
    void lensPanelF3BatchAndCompactCounter() throws Exception {
        System.setProperty("refine.rundir", run.toString());
        Files.createDirectories(run.resolve("config"));
        Files.writeString(run.resolve("config/refine_settings.json"), "{\"lensOverlay\": true}");
        mc = new Minecraft(run.toFile(), 320, 240);
        new ReFineMod();
        // LOWEST priority, so the sizes are read after the mod's own handlers have run.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, CustomizeGuiOverlayEvent.DebugText.class,
                e -> linesLeft = e.getLeft().size() + e.getRight().size());

        // The lens fades in at the top left: panel and accent stripe over the empty frame.
        NativeImage img = frames(40);
        // A corner far from the panel gives the background to compare against.
        int bg = img.m_84985_(300, 200);
        assertNotEquals(bg, img.m_84985_(60, 80));
        assertNotEquals(bg, img.m_84985_(5, 40));

        // F3 hides the lens; its lines are drawn in one batch with their backgrounds, the lists emptied.
        mc.f_91066_.f_92063_ = true;
        img = frames(60);
        // Zero: both lists were empty by the time the lowest-priority listener saw them.
        assertEquals(0, linesLeft);
        assertEquals(bg, img.m_84985_(60, 80));
        assertNotEquals(bg, img.m_84985_(1, 2));      // left line 1 ("Minecraft 1.20.1 (.. fps)")
        assertEquals(bg, img.m_84985_(1, 12));        // no second left line without a camera
        assertNotEquals(bg, img.m_84985_(318, 12));   // right line 2 ("Mem: ..") ends at the edge

        // Lens off, counter on: the compact counter at the top left, nothing where the panel was.
        mc.f_91066_.f_92063_ = false;
        Initializer.CONFIG.lensOverlay = false;
        Initializer.CONFIG.fpsCounter = true;
        img = frames(5);
        assertNotEquals(bg, img.m_84985_(5, 30));
        assertEquals(bg, img.m_84985_(60, 80));
        assertTrue(FrameMeter.stats().fps > 0);
    }
}
