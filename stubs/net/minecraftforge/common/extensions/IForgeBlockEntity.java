// Stand-in for Forge 1.20.1's net.minecraftforge.common.extensions.IForgeBlockEntity (host program; see README).
package net.minecraftforge.common.extensions;

import net.minecraft.world.phys.AABB;

/** Forge's additions to BlockEntity (which implements this). */
public interface IForgeBlockEntity {
    AABB INFINITE_EXTENT_AABB = new AABB(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);

    /** The box to cull the block entity's renderer with; Forge's fallback for any block is the infinite box. */
    default AABB getRenderBoundingBox() {
        return INFINITE_EXTENT_AABB;
    }
}
