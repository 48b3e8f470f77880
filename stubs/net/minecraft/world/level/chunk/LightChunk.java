// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.LightChunk (host program; see README).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

/** A chunk as the light engine reads it. */
public interface LightChunk extends BlockGetter {
}
