// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.VideoSettingsScreen (host program; see README).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class VideoSettingsScreen extends Screen {
    public VideoSettingsScreen() {
        super(Component.m_237115_("options.videoTitle"));
    }

    /** removed: leaving the screen saves the options, as vanilla does. */
    @Override
    public void m_7861_() {
        f_96541_.f_91066_.m_92169_();
    }
}
