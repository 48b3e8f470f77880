// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.block.BlockModelShaper (host program; see README).
package net.minecraft.client.renderer.block;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

/** The baked model of each block state; the stand-in loads no resource packs, so it holds none. */
public class BlockModelShaper {
    private final Map<BlockState, BakedModel> modelByStateCache = new IdentityHashMap<>();

    public BakedModel m_110893_(BlockState state) {
        // This is always null here. Vanilla falls back to the missing model.
        return modelByStateCache.get(state);
    }

    /** The state's particle sprite. */
    public TextureAtlasSprite m_110882_(BlockState state) {
        return m_110893_(state).m_6160_();
    }
}
