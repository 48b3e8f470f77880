/*
 * Builds one MixinRules set at load time from two sources: the user's properties file in the
 * config directory, and a refine:options table in each loaded mod's metadata. User entries go in
 * first and mod entries second, and mods pass through MixinRules.mod, so they can only add
 * disabling rules. disabledBy then answers per mixin name and logs whether the skipped mixin
 * belongs to an optional part.
 */
package dev.refine.mixinconfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads the rules from the config file ({@code config/refine-mixins.properties})
 * and from mods' mods.toml, holds them and answers {@link #disabledBy}.
 */
public final class MixinRulesConfig {

    public static final String FILE = "refine-mixins.properties";
    private static final String MOD_KEY = "refine:options";
    private static final Logger LOGGER = LogManager.getLogger("ReFine Mixins");

    /** Optional parts of the mod; disabling anything else is reported as a core mixin. */
    static final Map<String, String> OPTIONAL = new LinkedHashMap<>();

    static {
        // Keys match a mixin name exactly or as a dot-separated prefix. "texture.mip" covers
        // "texture.mip.SpriteContentsMipM" but not "texture.mipmap". The map's insertion order
        // fixes the order in the default file.
        OPTIONAL.put("render.block.multipart", "cached parts of multipart models (fences, walls, panes, pipes)");
        OPTIONAL.put("texture.animation", "animate only visible textures (the option in the settings also turns it off)");
        OPTIONAL.put("texture.mip", "alpha-weighted linear-space mipmaps and transparent texel colour");
        OPTIONAL.put("render.entity", "entity culling and batched entity drawing");
        OPTIONAL.put("render.particle", "fast particle quads");
        OPTIONAL.put("render.biome", "biome, fog and sky colour caches");
        OPTIONAL.put("refine", "engine optimizations (entity sections, random, hoppers, world generation memos)");
    }

    private final MixinRules rules;

    private MixinRulesConfig(MixinRules rules) {
        this.rules = rules;
    }

    /**
     * Reads the config file (creating a default one if missing) and the rules
     * of the loaded mods. Anything unreadable is reported and ignored.
     */
    public static MixinRulesConfig load() {
        var rules = new MixinRules();
        var file = FMLPaths.CONFIGDIR.get().resolve(FILE);
        try {
            if (Files.exists(file)) {
                var props = new Properties();
                try (var in = Files.newInputStream(file)) {
                    props.load(in);
                }
                for (var key : props.stringPropertyNames()) {
                    rules.user(key, props.getProperty(key), LOGGER);
                }
            } else {
                // The default file holds only comment lines, so creating it adds no rules. A
                // failure while writing it lands in the same catch as a read failure.
                writeDefault(file);
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Could not read {}, all ReFine mixins apply", file, e);
            // The rules are replaced with an empty set, so a partly read file contributes nothing.
            rules = new MixinRules();
        }
        try {
            if (FMLLoader.getLoadingModList() != null) {
                for (var mod : FMLLoader.getLoadingModList().getMods()) {
                    // A copy is needed because rules is reassigned in the catch above and so
                    // cannot be captured by the lambda.
                    var target = rules;
                    mod.getConfigElement(MOD_KEY).ifPresent(value -> {
                        if (value instanceof Map<?, ?> map) {
                            // Mod rules go into the same map as user rules, so a mod's false
                            // replaces a user's true for the same key. For example,
                            // mixin.render.entity=true from the user ends up false if any mod
                            // disables it.
                            map.forEach((k, v) -> target.mod(String.valueOf(k), v, mod.getModId(), LOGGER));
                        } else {
                            LOGGER.warn("Mod '{}' has an invalid [mods.\"{}\"] table, ignored", mod.getModId(), MOD_KEY);
                        }
                    });
                }
            }
        } catch (RuntimeException e) {
            // Failures here leave the user rules already read in place.
            LOGGER.warn("Could not read mod overrides of ReFine mixins", e);
        }
        if (rules.size() > 0) {
            LOGGER.info("ReFine mixin rules: {} override(s) from {} and mods", rules.size(), FILE);
        }
        return new MixinRulesConfig(rules);
    }

    /** The reason to skip this mixin, or null to apply it. */
    public String disabledBy(String name) {
        // Every dotted prefix is checked. For "texture.mip.SpriteContentsMipM" the lookups are
        // mixin.texture, then mixin.texture.mip, then the full name, and the first disabling rule
        // wins.
        MixinRules.Rule rule = rules.disabling(name);
        if (rule == null) {
            return null;
        }
        // "render.entity.X" counts as optional. "render.block.X" does not, since only
        // render.block.multipart is listed.
        boolean optional = OPTIONAL.keySet().stream()
                .anyMatch(o -> name.equals(o) || name.startsWith(o + "."));
        LOGGER.warn("{} mixin '{}' disabled by rule '{}' ({}){}", optional ? "Optional" : "Core", name, rule.key(),
                rule.source(), optional ? "" : " - core mixins carry the renderer: expect missing features or a crash");
        return "Disabled by " + rule.key() + " (" + rule.source() + ")";
    }

    private static void writeDefault(Path file) throws IOException {
        // The config directory may not exist yet on a first run.
        Files.createDirectories(file.getParent());
        try (var w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            w.write("# ReFine mixin rules. A rule switches a mixin package or class off: mixin.<name>=false\n");
            w.write("# Use it when another mod conflicts with one of them; the game log names the mixin that failed.\n");
            w.write("# Other mods can do the same in their mods.toml: [mods.\"" + MOD_KEY
                    + "\"] \"mixin.<name>\"=false\n#\n");
            w.write("# Optional parts:\n");
            for (var e : OPTIONAL.entrySet()) {
                // Each optional part is written as a commented-out rule such as
                // "#mixin.texture.mip=false", followed by its description on the next comment
                // line.
                w.write("#" + MixinRules.PREFIX + e.getKey() + "=false\n#   " + e.getValue() + "\n");
            }
        }
    }
}
