// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.Tickable (host program; see README).
package net.minecraft.client.renderer.texture;

public interface Tickable {
    void m_7673_();
}
