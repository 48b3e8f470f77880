/*
 * Bootstraps the mod once. It resolves the version, logs which bundled LWJGL natives are packaged,
 * then sets up platform detection and video modes. It then migrates and loads the settings file
 * from Forge's config directory and hands the resulting Config to ReFine. The initialized flag and
 * the synchronized init make repeated calls return immediately, and CONFIG is assigned only near
 * the end of init.
 */
package dev.refine;

import dev.refine.config.Config;
import dev.refine.config.Platform;
import dev.refine.config.video.VideoModeManager;
import dev.refine.refine.ReFine;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Mod bootstrap for ReFine on Forge 1.20.1. Reads the version from Forge's mod
 * metadata and logs the bundled-native layout at startup.
 */
public class Initializer {
    public static final Logger LOGGER = LogManager.getLogger("ReFine");
    public static final String MOD_ID = "refine";

    /**
     * Fallback value that init replaces with readVersion's result; getVersion returns this
     * fallback if called before init.
     */
    private static String VERSION = "1.2.0";
    public static Config CONFIG;

    /**
     * True once init has started, not necessarily finished.
     */
    private static boolean initialized = false;

    /**
     * Initialize everything in the correct order. Runs at most once.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        // Setting the flag before any work means an exception later in init still leaves it true,
        // so later calls return without retrying.
        initialized = true;

        VERSION = readVersion();

        LOGGER.info("== ReFine {} (Forge 1.20.1, Vulkan renderer) ==", VERSION);
        logBundledNatives();

        // Platform detection
        Platform.init();

        // Video modes
        VideoModeManager.init();

        // Load config
        Path configPath = FMLPaths.CONFIGDIR.get().resolve("refine_settings.json");
        // Migration must run before loading so that a copied legacy file is the one Config.load
        // reads.
        migrateLegacyConfig(configPath);
        CONFIG = loadConfig(configPath);

        // Apply config to ReFine
        ReFine.applyConfig(CONFIG);
    }

    /**
     * Logs whether the bundled vma and shaderc natives are present on the classpath,
     * per platform.
     */
    private static void logBundledNatives() {
        // Each row is a library label followed by four resource paths in the same order as
        // platforms, so row[i] pairs with platforms[i - 1].
        String[][] rows = {
            {"vma",
                "windows/x64/org/lwjgl/vma/lwjgl_vma.dll",
                "linux/x64/org/lwjgl/vma/liblwjgl_vma.so",
                "macos/x64/org/lwjgl/vma/liblwjgl_vma.dylib",
                "macos/arm64/org/lwjgl/vma/liblwjgl_vma.dylib"},
            {"shaderc",
                "windows/x64/org/lwjgl/shaderc/shaderc.dll",
                "linux/x64/org/lwjgl/shaderc/libshaderc.so",
                "macos/x64/org/lwjgl/shaderc/libshaderc.dylib",
                "macos/arm64/org/lwjgl/shaderc/libshaderc.dylib"}
        };
        String[] platforms = {"windows-x64", "linux-x64", "macos-x64", "macos-arm64"};
        ClassLoader cl = Initializer.class.getClassLoader();
        StringBuilder sb = new StringBuilder();
        boolean ok = true;
        for (String[] row : rows) {
            sb.append(row[0]).append('[');
            for (int i = 1; i < row.length; i++) {
                // A null classpath lookup marks that platform's file as missing.
                boolean present = cl.getResource(row[i]) != null;
                // A single missing file in any row turns the whole report into an error log.
                ok &= present;
                // The separator is omitted after the last entry, giving e.g. vma[windows-x64=ok,
                // linux-x64=ok, macos-x64=ok, macos-arm64=MISSING].
                sb.append(platforms[i - 1]).append(present ? "=ok" : "=MISSING").append(i < row.length - 1 ? ", " : "");
            }
            sb.append("] ");
        }
        if (ok) {
            // trim drops the trailing space left by the final "] ".
            LOGGER.info("Bundled LWJGL natives: {}", sb.toString().trim());
        } else {
            LOGGER.error("Bundled LWJGL natives incomplete: {}", sb.toString().trim());
        }
    }

    private static String readVersion() {
        try {
            // Prefers the version from Forge's loading mod list; any throwable here is logged at
            // debug level and falls through to the fallbacks.
            ModFileInfo modFile = FMLLoader.getLoadingModList().getModFileById(MOD_ID);
            if (modFile != null) {
                return modFile.versionString();
            }
        } catch (Throwable t) {
            LOGGER.debug("Unable to read mod version", t);
        }
        // Next fallback is the package's manifest Implementation-Version, then the literal
        // default.
        String v = Initializer.class.getPackage().getImplementationVersion();
        return v != null ? v : "1.2.0";
    }

    private static Config loadConfig(Path path) {
        Config config = Config.load(path);
        // A null from Config.load yields a fresh default Config, and write() is called on it.
        if (config == null) {
            config = new Config();
            config.write();
        }
        return config;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Copies the legacy settings file (vulkanmod_settings.json) to refine_settings.json
     * when no config exists yet. Never overwrites an existing config.
     */
    private static void migrateLegacyConfig(Path configPath) {
        try {
            Path legacy = configPath.resolveSibling("vulkanmod_settings.json");
            // Copies only when the new file is absent and the legacy one exists; Files.copy
            // without options fails if the target already exists.
            if (!Files.exists(configPath) && Files.exists(legacy)) {
                Files.copy(legacy, configPath);
                LOGGER.info("Migrated settings from {}", legacy.getFileName());
            }
        } catch (Exception e) {
            // Any failure is logged as a warning and startup continues, leaving loadConfig to
            // handle whatever file state results.
            LOGGER.warn("Settings migration skipped: {}", e.toString());
        }
    }

    public static String getVersion() {
        return VERSION;
    }
}
