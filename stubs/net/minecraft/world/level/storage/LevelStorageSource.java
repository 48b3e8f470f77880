// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.LevelStorageSource (host program; see README).
package net.minecraft.world.level.storage;

import java.nio.file.Files;
import java.nio.file.Path;

/** The saves folder: one subfolder per world. */
public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public Path getBaseDir() {
        return baseDir;
    }

    public boolean m_78255_(String levelId) {
        return Files.isDirectory(baseDir.resolve(levelId));
    }
}
