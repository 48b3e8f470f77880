/*
 * Each test points the plugin at a fresh temporary run directory through refine.rundir. It can
 * write the mixin rules file and the settings JSON there, then builds and loads MixinPlugin and
 * asks shouldApplyMixin about names under dev.refine.mixin. One test covers a single rule and the
 * engineOptimizations switch. The other covers a first start with no files and a per-mixin system
 * property.
 */
package dev.refine.mixin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MixinPluginTest {
    @TempDir Path run;

    private MixinPlugin load(String rules, String settings) throws Exception {
        // Set before the plugin is built and loaded, so it reads config/ under the temporary
        // directory.
        System.setProperty("refine.rundir", run.toString());
        Path config = Files.createDirectories(run.resolve("config"));
        // A null argument leaves the file absent, which is how the first-start test begins.
        if (rules != null) Files.writeString(config.resolve("refine-mixins.properties"), rules);
        if (settings != null) Files.writeString(config.resolve("refine_settings.json"), settings);
        MixinPlugin plugin = new MixinPlugin();
        plugin.onLoad("dev.refine.mixin");
        return plugin;
    }

    private static boolean applies(MixinPlugin plugin, String mixin) {
        // The name gets the onLoad package as its prefix, so callers pass names such as
        // refine.FogRendererLodMixin.
        return plugin.shouldApplyMixin("target", "dev.refine.mixin." + mixin);
    }

    @Test
    void rulesAndTheEngineSwitchGateTheMixins() throws Exception {
        MixinPlugin plugin = load("mixin.refine.ClientLevelLightPaceMixin=false\n",
                "{\n  \"engineOptimizations\": false\n}");
        assertFalse(applies(plugin, "refine.ClientLevelLightPaceMixin"));
        // SKIPPED is keyed by the simple class name; for a mixin disabled by a rule, its value
        // includes that rule's key.
        assertTrue(MixinPlugin.SKIPPED.get("ClientLevelLightPaceMixin").contains("mixin.refine.ClientLevelLightPaceMixin"));
        assertFalse(applies(plugin, "refine.EntitySectionStorageMixin"));
        // The engine switch records a fixed reason and covers this mixin even though no rule names
        // it.
        assertEquals("Disabled in settings (ReFine engine)", MixinPlugin.SKIPPED.get("EntitySectionStorageMixin"));
        assertTrue(applies(plugin, "refine.FogRendererLodMixin"));
        // Mixins outside refine.* still apply while the engine switch is off.
        assertTrue(applies(plugin, "texture.update.MTextureManager"));
    }

    @Test
    void aFirstStartWritesTheRulesFileAndAPropertyTurnsOneMixinOff() throws Exception {
        System.setProperty("refine.engine.entitySections", "false");
        MixinPlugin plugin = load(null, null);
        // With no rules file, loading writes one whose defaults include a commented-out
        // package-wide entry.
        assertTrue(Files.readString(run.resolve("config/refine-mixins.properties")).contains("#mixin.refine=false"));
        assertFalse(applies(plugin, "refine.EntitySectionStorageMixin"));
        // The property turns off only its own mixin; a sibling in the same package still applies.
        assertTrue(applies(plugin, "refine.ClassInstanceMultiMapMixin"));
    }
}
