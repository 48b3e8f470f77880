package dev.refine.mixin;

import dev.refine.mixinconfig.MixinRulesConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.LoadingModList;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public class MixinPlugin implements IMixinConfigPlugin {
    /**
     * Simple mixin name mapped to the reason it was skipped; concurrent because mixins may be
     * queried from several threads.
     */
    public static final Map<String, String> SKIPPED = new ConcurrentHashMap<>();
    private static final String[][] LITHIUM_FAMILY = {
        {"canary", "Canary"}, {"radium", "Radium"}, {"lithium", "Lithium"}, {"roadrunner", "Roadrunner"}
    };
    private static final String[][] THREADED_WORLDGEN = { {"c2me", "C2ME"} };
    /**
     * Defaults to on; only an explicit false in the settings file turns it off.
     */
    private boolean engineEnabled = true;
    /**
     * Replaced in onLoad by the real mixin package plus a trailing dot, which shouldApplyMixin
     * strips from names.
     */
    private String root = "dev.refine.mixin.";
    private MixinRulesConfig rules;

    @Override public void onLoad(String mixinPackage) {
        this.root = mixinPackage + ".";
        // Declarative Mixin rules. Loaded defensively: any failure simply leaves the rule engine disabled.
        try { this.rules = MixinRulesConfig.load(); } catch (Throwable ignored) { this.rules = null; }
        // Best-effort: honor the engine master toggle when a settings file is on disk
        // (refine_settings.json, with a vulkanmod_settings.json fallback).
        // Off => every engine mixin disables itself
        // (file read avoids forcing the config class to load inside the plugin).
        try {
            Path cfg = FMLPaths.CONFIGDIR.get().resolve("refine_settings.json");
            if (!Files.exists(cfg)) cfg = cfg.resolveSibling("vulkanmod_settings.json");
            if (Files.exists(cfg)) {
                // Whitespace is removed so the plain substring test matches however the JSON is
                // formatted; a false anywhere else under that key name would match too.
                String json = Files.readString(cfg).replaceAll("\\s", "");
                if (json.contains("\"engineOptimizations\":false")) this.engineEnabled = false;
            }
        } catch (Throwable ignored) { /* missing or unreadable config -> default ON */ }
    }

    // Whether a mod file with this mod id is in the loading mod list.
    private static boolean has(String id) {
        // VirtualMachineError is rethrown; any other failure counts as the mod being absent.
        try { LoadingModList l = FMLLoader.getLoadingModList(); return l != null && l.getModFileById(id) != null; }
        catch (VirtualMachineError fatal) { throw fatal; }
        catch (Throwable ignored) { return false; }
    }
    // First present mod from a preference list -> its display name (drives the skip reason), or null.
    private static String firstPresent(String[][] mods) {
        // Order of the list decides which name is reported when several mods are present.
        for (String[] m : mods) if (has(m[0])) return m[1];
        return null;
    }
    private static boolean off(String name) {
        // System property defaults to true; only a value parsing as true keeps a feature on, so
        // any other value turns it off.
        return !Boolean.parseBoolean(System.getProperty("refine.engine." + name, "true"));
    }

    @Override public String getRefMapperConfig() { return null; }

    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Declarative disables first: records the reason and skips the mixin.
        if (rules != null && mixinClassName.startsWith(root)) {
            // The rules see the name relative to the mixin package, e.g. "refine.Foo" for root
            // "dev.refine.mixin." and mixin "dev.refine.mixin.refine.Foo".
            String reason = rules.disabledBy(mixinClassName.substring(root.length()));
            if (reason != null) {
                SKIPPED.put(mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1), reason);
                return false;
            }
        }
        // Only mixins in the .mixin.refine. package are conditional; everything else always applies.
        // Each case yields the reason it's skipped, or null to apply.
        if (!mixinClassName.contains(".mixin.refine.")) return true;
        String reason = null;
        String simple = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
        // All of them follow the engine switch except these three.
        boolean toggled = switch (simple) {
            case "ClientLevelLightPaceMixin",
                 "GameRendererScaleMixin",
                 "FogRendererLodMixin" -> false;
            default -> true;
        };
        // Engine switch wins over per-mixin properties; with it off, a toggled mixin is skipped
        // without checking the property or conflicting mods.
        if (toggled && !engineEnabled) reason = "Disabled in settings (ReFine engine)";
        else switch (simple) {
            // Skipped when its property is off or when a mod from the listed family is present;
            // the present mod's name becomes the reason.
            case "EntitySectionStorageMixin" -> reason = off("entitySections") ? "Disabled by refine.engine.entitySections" : firstPresent(LITHIUM_FAMILY);
            case "LegacyRandomSourceMixin" -> reason = off("legacyRandom") ? "Disabled by refine.engine.legacyRandom" : firstPresent(THREADED_WORLDGEN);
            case "HopperBlockEntityMixin" -> reason = off("hopperSuction") ? "Disabled by refine.engine.hopperSuction" : firstPresent(LITHIUM_FAMILY);
            case "NoiseChunkMemoMixin", "HolderHolderMemoMixin" -> reason = off("densityMemo") ? "Disabled by refine.engine.densityMemo" : firstPresent(THREADED_WORLDGEN);
            case "ClassInstanceMultiMapMixin" -> reason = off("typedLookup") ? "Disabled by refine.engine.typedLookup" : firstPresent(LITHIUM_FAMILY);
            default -> reason = null;
        }
        if (reason != null) { SKIPPED.put(simple, reason); return false; }
        return true;
    }

    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    /**
     * Returning null adds no extra mixins beyond those in the config.
     */
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
    @Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
