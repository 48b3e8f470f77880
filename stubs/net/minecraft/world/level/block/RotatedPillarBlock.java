// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.RotatedPillarBlock (host program; see README).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

/** Logs and other blocks with an axis. */
public class RotatedPillarBlock extends Block {
    /**
     * No axis property here, unlike vanilla.
     */
    public RotatedPillarBlock(MapColor mapColor) {
        super(mapColor, true);
    }
}
