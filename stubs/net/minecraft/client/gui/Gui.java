// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.Gui (host program; see README).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;

/** The in-game HUD; here it only holds the chat. */
public class Gui {
    private final ChatComponent chat;

    public Gui(Minecraft minecraft) {
        this.chat = new ChatComponent(minecraft);
    }

    public ChatComponent m_93076_() {
        return chat;
    }
}
