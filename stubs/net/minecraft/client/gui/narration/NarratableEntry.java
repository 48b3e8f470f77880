// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.narration.NarratableEntry (host program; see README).
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
    NarrationPriority m_142684_();

    void m_142291_(NarrationElementOutput output);

    enum NarrationPriority {
        NONE,
        HOVERED,
        FOCUSED
    }
}
