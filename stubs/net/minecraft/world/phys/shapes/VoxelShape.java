// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.VoxelShape (host program; see README).
package net.minecraft.world.phys.shapes;

/** A block collision/outline shape; the mod only keeps references to it. */
public abstract class VoxelShape {
}
