// Stand-in for Minecraft 1.20.1's net.minecraft.server.MinecraftServer (host program; see README).
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PrimaryLevelData;

/** The game server of one world: its save folder, its level data and its levels by dimension. */
public abstract class MinecraftServer {
    private final Path worldDir;
    private final PrimaryLevelData worldData;
    protected final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private boolean stopped;

    protected MinecraftServer(Path worldDir, PrimaryLevelData worldData) {
        this.worldDir = worldDir;
        this.worldData = worldData;
    }

    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    @Nullable
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /** Writes the level data, with the overworld's current spawn and time. */
    public void saveLevelData() {
        ServerLevel overworld = levels.get(Level.f_46428_);
        if (overworld != null) {
            worldData.setSpawn(overworld.m_220360_());
            worldData.setDayTime(overworld.getDayTime());
        }
        try {
            worldData.write(m_129843_(LevelResource.LEVEL_DATA_FILE));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** halt: saves the level data once, when the world is left. */
    public void m_7570_(boolean waitForServer) {
        // waitForServer is ignored; Minecraft's halt stops the server loop and, when true, waits
        // for its thread.
        if (stopped) return;
        stopped = true;
        saveLevelData();
    }
}
