/*
 * Checks startup configuration: init reads a legacy settings file from the run directory, writes
 * the new settings file and applies its values, while Config.load gives null for text that is not
 * JSON and for a file that does not exist.
 */
package dev.refine;

import static org.junit.jupiter.api.Assertions.*;

import dev.refine.config.Config;
import dev.refine.refine.sync.FramePacer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InitializerTest {
    @TempDir Path run;

    @Test
    void bootstrapMigratesTheLegacySettingsAndAppliesThem() throws Exception {
        // The property is set before init, which then finds the config folder under the temporary
        // directory.
        System.setProperty("refine.rundir", run.toString());
        Path config = run.resolve("config");
        Files.createDirectories(config);
        Files.writeString(config.resolve("vulkanmod_settings.json"), "{\"lensOverlay\": true, \"preciseFrameLimit\": false}");

        Initializer.init();

        assertEquals("1.2.0", Initializer.getVersion());
        assertTrue(Files.exists(config.resolve("refine_settings.json")));
        assertTrue(Initializer.CONFIG.lensOverlay);
        // preciseFrameLimit false in the legacy file ends up as the frame pacer switched off.
        assertFalse(FramePacer.enabled);
        assertNotNull(Initializer.CONFIG.smart);
    }

    @Test
    void unreadableSettingsLoadAsNothing() throws Exception {
        Path file = run.resolve("refine_settings.json");
        Files.writeString(file, "{ not json");
        assertNull(Config.load(file));
        assertNull(Config.load(run.resolve("missing.json")));
    }
}
