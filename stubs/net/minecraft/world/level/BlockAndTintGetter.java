// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.BlockAndTintGetter (host program; see README).
package net.minecraft.world.level;

/** A block source that also answers light and tint queries (levels and render regions). */
public interface BlockAndTintGetter extends BlockGetter {
}
