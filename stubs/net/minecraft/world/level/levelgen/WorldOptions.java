// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.WorldOptions (host program; see README).
package net.minecraft.world.level.levelgen;

/** The seed and generation switches a new world is created with. */
public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
}
