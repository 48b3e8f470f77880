// Stand-in for Forge 1.20.1's net.minecraftforge.fml.loading.FMLPaths (host program; see README).
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    /** The run folder: system property {@code refine.rundir}, else {@code run} in the current directory. */
    GAMEDIR(null),
    /** {@code GAMEDIR/config}, created on first use. */
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        Path game = Path.of(System.getProperty("refine.rundir", "run")).toAbsolutePath().normalize();
        if (relative == null) {
            return game;
        }
        Path dir = game.resolve(relative);
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }
}
