// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.SnowLayerBlock (host program; see README).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

/** A thin layer of snow lying on a block. */
public class SnowLayerBlock extends Block {
    /**
     * No layers property here, unlike vanilla.
     */
    public SnowLayerBlock() {
        super(MapColor.SNOW, false);
    }
}
