// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.model.BakedModel (host program; see README).
package net.minecraft.client.resources.model;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface BakedModel {
    /** The quads facing the side, or the unculled ones for a null side. */
    List<BakedQuad> m_213637_(@Nullable BlockState state, @Nullable Direction side, RandomSource random);

    /** The particle sprite. */
    TextureAtlasSprite m_6160_();
}
