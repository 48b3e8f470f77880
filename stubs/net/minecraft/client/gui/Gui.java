// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.Gui with Forge's overlay events (host program; see README).
package net.minecraft.client.gui;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;

/** The in-game HUD: the chat, the F3 text and Forge's GUI events. */
public class Gui {
    private final Minecraft minecraft;
    private final ChatComponent chat;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.chat = new ChatComponent(minecraft);
    }

    public ChatComponent m_93076_() {
        return chat;
    }

    /** Draws the HUD: the F3 text when it is on (Forge lets listeners change its lines first), then Forge's post event. */
    public void m_280421_(GuiGraphics g, float partialTick) {
        if (minecraft.f_91066_.f_92063_) {
            ArrayList<String> left = new ArrayList<>();
            ArrayList<String> right = new ArrayList<>();
            // Vanilla's F3 screen has many more lines and a dark box behind each.
            left.add("Minecraft 1.20.1 (" + minecraft.m_260875_() + " fps)");
            if (minecraft.m_91288_() != null) {
                left.add(String.format("XYZ: %.3f / %.3f / %.3f", minecraft.m_91288_().m_20185_(), minecraft.m_91288_().m_20186_(), minecraft.m_91288_().m_20189_()));
            }
            Runtime rt = Runtime.getRuntime();
            right.add("Java: " + System.getProperty("java.version"));
            right.add("Mem: " + (rt.totalMemory() - rt.freeMemory()) / 1048576 + "/" + rt.maxMemory() / 1048576 + "MB");
            MinecraftForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.DebugText(minecraft.m_91268_(), g, left, right));
            Font font = minecraft.f_91062_;
            for (int i = 0; i < left.size(); i++) {
                g.m_280056_(font, left.get(i), 2, 2 + 9 * i, 0xFFE0E0E0, false);
            }
            for (int i = 0; i < right.size(); i++) {
                g.m_280056_(font, right.get(i), minecraft.m_91268_().m_85445_() - 2 - font.m_92895_(right.get(i)), 2 + 9 * i, 0xFFE0E0E0, false);
            }
        }
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(g));
    }
}
