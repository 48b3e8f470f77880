// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelSettings (host program; see README).
package net.minecraft.world.level;

import net.minecraft.world.Difficulty;

/** The choices a new world is created with. */
public record LevelSettings(String levelName, GameType gameType, boolean hardcore, Difficulty difficulty,
                            boolean allowCommands, GameRules gameRules, WorldDataConfiguration dataConfiguration) {
}
