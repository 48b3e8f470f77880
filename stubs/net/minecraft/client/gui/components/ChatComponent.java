// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.ChatComponent (host program; see README).
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;

/** The chat on the HUD; the stand-in client receives no chat messages, so there is nothing to clear. */
public class ChatComponent {
    public ChatComponent(Minecraft minecraft) {
    }

    /**
     * Empty here; vanilla clears the chat and, when the flag is set, the sent-message history.
     */
    public void m_93795_(boolean clearSentMsgHistory) {
    }
}
