// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.TextureManager (host program; see README).
package net.minecraft.client.renderer.texture;

import java.util.HashSet;
import java.util.Set;

/** Keeps the loaded textures; those that animate are ticked each client tick. */
public class TextureManager implements Tickable {
    /**
     * Never filled here, so ticking does nothing.
     */
    private final Set<Tickable> f_118469_ = new HashSet<>();

    @Override
    public void m_7673_() {
        for (Tickable texture : f_118469_) {
            texture.m_7673_();
        }
    }
}
