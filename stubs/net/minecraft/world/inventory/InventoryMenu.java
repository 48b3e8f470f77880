// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.InventoryMenu (host program; see README).
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;

public class InventoryMenu {
    /** The texture atlas holding the block textures. */
    public static final ResourceLocation f_39692_ = new ResourceLocation("textures/atlas/blocks.png");
}
