// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.block.BlockRenderDispatcher (host program; see README).
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
    private final BlockModelShaper blockModelShaper = new BlockModelShaper();

    public BlockModelShaper m_110907_() {
        return blockModelShaper;
    }
}
