package dev.refine.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.refine.Initializer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;

/**
 * The user's ReFine settings, stored as JSON ({@code refine_settings.json}). Defaults match the
 * values the subsystems start with before a config is applied.
 */
public class Config {
    /**
     * Pretty printing is harmless to MixinPlugin, which strips whitespace before matching its key.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Where {@link #write()} saves; set by {@link #load(Path)}. */
    private static Path configPath;

    /** Ids of the settings under Smart control, in the order they were switched on. */
    public LinkedHashSet<String> smart = new LinkedHashSet<>();

    /**
     * Master switch of the engine mixins. MixinPlugin reads it from the raw file text (whitespace
     * removed) as {@code "engineOptimizations":false}, so the name must stay as it is.
     */
    public boolean engineOptimizations = true;

    // Pacing and frame limit
    public boolean uploadPace = true;
    public boolean lightPace = true;
    public boolean preciseFrameLimit = true;
    public boolean lowLatency = false;
    public boolean idleFrameLimit = true;

    // Graphics (VulkanMod-compatible names)
    public int ambientOcclusion = 1;
    public int advCulling = 2;
    public int anisotropy = 1;
    public boolean animateOnlyVisibleTextures = true;

    // Render scale (50-100 %), upscaling and frame generation
    public int renderScale = 100;
    public boolean dynamicResolution = false;
    public boolean temporalUpscale = false;
    public int sharpness = 0;
    public boolean fxaa = false;
    public boolean frameGeneration = false;

    // Level of detail; distance in chunks (32-512), quality 0-2
    public boolean lodEnabled = true;
    public int lodDistance = 128;
    public boolean lodGenerate = true;
    public int lodQuality = 1;

    // HUD and menus; menuScale 0 = automatic
    public boolean fpsCounter = false;
    public boolean lensOverlay = false;
    public int menuScale = 0;

    /**
     * Reads the settings at {@code path} and remembers the path for {@link #write()}. Returns null
     * when the file is missing, empty, unreadable or not valid JSON.
     */
    public static Config load(Path path) {
        // The path is kept even when null is returned, so a later write() creates the file with
        // defaults.
        configPath = path;
        if (!Files.exists(path)) {
            return null;
        }
        Config config;
        try {
            // Malformed UTF-8 and invalid JSON both throw here and end up in the catch below.
            config = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), Config.class);
        } catch (Exception e) {
            Initializer.LOGGER.warn("ReFine settings {} unusable, defaults are used: {}", path.getFileName(), e.toString());
            return null;
        }
        // Gson yields null rather than throwing for an empty or whitespace-only file.
        if (config == null) {
            Initializer.LOGGER.warn("ReFine settings {} empty, defaults are used", path.getFileName());
            return null;
        }
        // A missing key keeps the field default, but an explicit "smart": null leaves it null.
        if (config.smart == null) {
            config.smart = new LinkedHashSet<>();
        }
        return config;
    }

    /** Saves the settings; a failure is only logged. */
    public void write() {
        try {
            writeChecked();
        } catch (IOException e) {
            Initializer.LOGGER.error("ReFine settings could not be saved", e);
        }
    }

    /** Saves the settings to the path given to {@link #load(Path)}. */
    public void writeChecked() throws IOException {
        // configPath is static, so every instance saves to the path of the most recent load().
        Path path = configPath;
        if (path == null) {
            throw new IOException("ReFine settings path is not set");
        }
        Path parent = path.getParent();
        if (parent != null) {
            // Creates a missing settings folder on first save. getParent() is null for a bare file
            // name, which then lands in the working directory.
            Files.createDirectories(parent);
        }
        // Replaces the whole file content.
        Files.writeString(path, GSON.toJson(this), StandardCharsets.UTF_8);
    }
}
