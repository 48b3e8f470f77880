// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.LightTexture (host program; see README).
package net.minecraft.client.renderer;

/** The lightmap texture; there is no GPU, so binding it changes nothing. */
public class LightTexture {
    /** turnOnLightLayer: binds the lightmap to texture unit 2. */
    public void m_109896_() {
    }
}
