/*
 * Exposes a voxel shape's corner occlusion as an int value.
 */
package dev.refine.interfaces;

public interface VoxelShapeExtended {
    int getCornerOcclusion();
}
