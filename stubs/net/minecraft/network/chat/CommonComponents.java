// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.CommonComponents (host program; see README).
package net.minecraft.network.chat;

public class CommonComponents {
    public static final Component f_130655_ = Component.m_237115_("gui.done");
    public static final Component f_263736_ = Component.m_237115_("gui.continue");
    public static final Component f_130660_ = Component.m_237115_("gui.back");
}
