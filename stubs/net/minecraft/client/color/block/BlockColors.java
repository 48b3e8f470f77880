// Stand-in for Minecraft 1.20.1's net.minecraft.client.color.block.BlockColors (host program; see README).
package net.minecraft.client.color.block;

/** The tint providers of blocks (grass, foliage, water, ...). */
public class BlockColors {
}
