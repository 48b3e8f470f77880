// Stand-in for Minecraft 1.20.1's net.minecraft.world.Difficulty (host program; see README).
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
