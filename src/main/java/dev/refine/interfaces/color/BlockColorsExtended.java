/*
 * Gives access to the BlockColorRegistry held by a BlockColors instance. from() casts directly and
 * throws ClassCastException if the instance does not implement this interface.
 */
package dev.refine.interfaces.color;

import dev.refine.render.chunk.compile.color.BlockColorRegistry;

import net.minecraft.client.color.block.BlockColors;

public interface BlockColorsExtended {

    BlockColorRegistry getColorResolverMap();

    static BlockColorsExtended from(BlockColors blockColors) {
        return (BlockColorsExtended) blockColors;
    }
}
