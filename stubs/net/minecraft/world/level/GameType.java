// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.GameType (host program; see README).
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
