// Stand-in for Minecraft 1.20.1's net.minecraft.client.server.IntegratedServer (host program; see README).
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.PrimaryLevelData;

/** The server of a singleplayer world, run inside the client. */
public class IntegratedServer extends MinecraftServer {
    /**
     * Levels are passed in; vanilla creates them.
     */
    public IntegratedServer(Path worldDir, PrimaryLevelData worldData, ServerLevel... levels) {
        super(worldDir, worldData);
        for (ServerLevel level : levels) {
            this.levels.put(level.m_46472_(), level);
        }
    }
}
