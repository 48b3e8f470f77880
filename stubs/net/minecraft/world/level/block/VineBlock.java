// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.VineBlock (host program; see README).
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.MapColor;

public class VineBlock extends Block {
    /**
     * No side properties here, unlike vanilla.
     */
    public VineBlock() {
        super(MapColor.PLANT, false);
    }
}
