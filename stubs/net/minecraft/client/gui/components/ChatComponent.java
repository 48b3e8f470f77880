// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.ChatComponent (host program; see README).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The chat messages shown on the HUD. */
public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public ChatComponent(Minecraft minecraft) {
    }

    public void m_93795_(boolean clearSentMsgHistory) {
        messages.clear();
    }
}
