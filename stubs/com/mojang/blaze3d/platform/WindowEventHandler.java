// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.WindowEventHandler (host program; see README).
package com.mojang.blaze3d.platform;

public interface WindowEventHandler {
    /** resizeDisplay: the framebuffer size or GUI scale changed. */
    void m_5741_();

    /** setWindowActive: the window gained or lost focus. */
    void m_7440_(boolean active);
}
