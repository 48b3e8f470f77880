// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.PrimaryLevelData (host program; see README).
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;

/**
 * A world's level data: the settings and options it was created with, its spawn and its time,
 * kept in the save folder's level data file as key=value lines. Game rules are not kept.
 */
public class PrimaryLevelData {
    private final LevelSettings settings;
    private final WorldOptions options;
    private BlockPos spawn = BlockPos.f_121853_;
    private long dayTime;

    public PrimaryLevelData(LevelSettings settings, WorldOptions options) {
        this.settings = settings;
        this.options = options;
    }

    public LevelSettings settings() {
        return settings;
    }

    public WorldOptions options() {
        return options;
    }

    public BlockPos spawn() {
        return spawn;
    }

    /**
     * Minecraft's setSpawn also takes a spawn angle, which this stub neither takes nor keeps.
     */
    public void setSpawn(BlockPos spawn) {
        this.spawn = spawn;
    }

    public long dayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    public void write(Path file) throws IOException {
        Properties p = new Properties();
        p.setProperty("LevelName", settings.levelName());
        // Game type and difficulty are written by enum name here, whereas Minecraft's level data
        // stores them as numeric ids.
        p.setProperty("GameType", settings.gameType().name());
        p.setProperty("hardcore", Boolean.toString(settings.hardcore()));
        p.setProperty("Difficulty", settings.difficulty().name());
        p.setProperty("allowCommands", Boolean.toString(settings.allowCommands()));
        p.setProperty("seed", Long.toString(options.seed()));
        p.setProperty("generate_features", Boolean.toString(options.generateStructures()));
        p.setProperty("bonus_chest", Boolean.toString(options.generateBonusChest()));
        p.setProperty("SpawnX", Integer.toString(spawn.m_123341_()));
        p.setProperty("SpawnY", Integer.toString(spawn.m_123342_()));
        p.setProperty("SpawnZ", Integer.toString(spawn.m_123343_()));
        p.setProperty("DayTime", Long.toString(dayTime));
        try (Writer out = Files.newBufferedWriter(file)) {
            p.store(out, "level data");
        }
    }

    public static PrimaryLevelData read(Path file) throws IOException {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            p.load(in);
        }
        // The data configuration is always reset to WorldDataConfiguration.f_244649_ here, whereas
        // Minecraft restores the saved one.
        LevelSettings settings = new LevelSettings(p.getProperty("LevelName"), GameType.valueOf(p.getProperty("GameType")),
                Boolean.parseBoolean(p.getProperty("hardcore")), Difficulty.valueOf(p.getProperty("Difficulty")),
                Boolean.parseBoolean(p.getProperty("allowCommands")), new GameRules(), WorldDataConfiguration.f_244649_);
        WorldOptions options = new WorldOptions(Long.parseLong(p.getProperty("seed")),
                Boolean.parseBoolean(p.getProperty("generate_features")), Boolean.parseBoolean(p.getProperty("bonus_chest")));
        PrimaryLevelData data = new PrimaryLevelData(settings, options);
        data.spawn = new BlockPos(Integer.parseInt(p.getProperty("SpawnX")), Integer.parseInt(p.getProperty("SpawnY")),
                Integer.parseInt(p.getProperty("SpawnZ")));
        data.dayTime = Long.parseLong(p.getProperty("DayTime"));
        return data;
    }
}
