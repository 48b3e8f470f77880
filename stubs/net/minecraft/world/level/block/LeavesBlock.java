// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.LeavesBlock (host program; see README).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class LeavesBlock extends Block {
    /**
     * No properties here, unlike vanilla's leaves.
     */
    public LeavesBlock() {
        super(MapColor.PLANT, true);
    }
}
