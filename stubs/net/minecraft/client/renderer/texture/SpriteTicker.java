// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.SpriteTicker (host program; see README).
package net.minecraft.client.renderer.texture;

/** Steps an animated sprite's frames, one call per client tick, uploading the frame shown. */
public interface SpriteTicker extends AutoCloseable {
    void tickAndUpload(int x, int y);

    @Override
    void close();
}
