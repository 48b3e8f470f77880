/*
 * Holds the quality preset tables and the logic that writes a preset into a list of options or
 * works out which preset they already match. Low, Medium and High are fixed tables of integer
 * values keyed by option id, while Smart has no table and instead turns on each option's Smart
 * mode. apply and matches treat Smart and the tiers the same way, so anything a preset writes is
 * also what it checks. matching tries Smart first, then High, Medium and Low, and returns -1 when
 * none fits.
 */
package dev.refine.config.option;

import java.util.Map;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.ParticleStatus;

/**
 * The quality presets and the option values each one sets.
 */
public final class Presets {

    /**
     * LOW to HIGH index both TIERS and KEYS, but SMART (3) indexes KEYS only, so values and the
     * tier lookups need a preset from 0 to 2.
     */
    public static final int LOW = 0;
    public static final int MEDIUM = 1;
    public static final int HIGH = 2;
    public static final int SMART = 3;

    public static final String[] KEYS = {"low", "medium", "high", "smart"};

    /**
     * Particle levels come from a ParticleStatus method and cloud levels from CloudStatus
     * ordinals, so every table can hold plain integers.
     */
    private static final int ALL = ParticleStatus.ALL.m_35965_();
    private static final int DECREASED = ParticleStatus.DECREASED.m_35965_();
    private static final int OFF = CloudStatus.OFF.ordinal();
    private static final int FAST = CloudStatus.FAST.ordinal();
    private static final int FANCY = CloudStatus.FANCY.ordinal();

    /**
     * All three tables list the same twenty ids. An option whose id is not listed is left alone by
     * apply and ignored by matches. Map.ofEntries rejects duplicate keys when the class loads.
     */
    private static final Map<String, Integer> LOW_VALUES = Map.ofEntries(
            Map.entry("renderDistance", 8),
            Map.entry("simulationDistance", 6),
            Map.entry("graphics", 0),
            Map.entry("particles", DECREASED),
            Map.entry("clouds", OFF),
            Map.entry("ao", 1),
            Map.entry("biomeBlend", 0),
            Map.entry("entityShadows", 0),
            Map.entry("entityDistance", 75),
            Map.entry("mipmaps", 4),
            Map.entry("renderScale", 75),
            Map.entry("temporal", 1),
            Map.entry("fxaa", 0),
            Map.entry("sharpness", 25),
            Map.entry("anisotropy", 4),
            Map.entry("lodDistance", 64),
            Map.entry("lodQuality", 0),
            Map.entry("culling", 1),
            Map.entry("frameGen", 0),
            Map.entry("lowLatency", 0));

    private static final Map<String, Integer> MEDIUM_VALUES = Map.ofEntries(
            Map.entry("renderDistance", 12),
            Map.entry("simulationDistance", 8),
            Map.entry("graphics", 0),
            Map.entry("particles", DECREASED),
            Map.entry("clouds", FAST),
            Map.entry("ao", 1),
            Map.entry("biomeBlend", 1),
            Map.entry("entityShadows", 1),
            Map.entry("entityDistance", 100),
            Map.entry("mipmaps", 4),
            Map.entry("renderScale", 100),
            Map.entry("temporal", 0),
            Map.entry("fxaa", 1),
            Map.entry("sharpness", 0),
            Map.entry("anisotropy", 8),
            Map.entry("lodDistance", 128),
            Map.entry("lodQuality", 1),
            Map.entry("culling", 2),
            Map.entry("frameGen", 0),
            Map.entry("lowLatency", 0));

    private static final Map<String, Integer> HIGH_VALUES = Map.ofEntries(
            Map.entry("renderDistance", 16),
            Map.entry("simulationDistance", 10),
            Map.entry("graphics", 1),
            Map.entry("particles", ALL),
            Map.entry("clouds", FANCY),
            Map.entry("ao", 2),
            Map.entry("biomeBlend", 2),
            Map.entry("entityShadows", 1),
            Map.entry("entityDistance", 125),
            Map.entry("mipmaps", 4),
            Map.entry("renderScale", 100),
            Map.entry("temporal", 0),
            Map.entry("fxaa", 1),
            Map.entry("sharpness", 0),
            Map.entry("anisotropy", 16),
            Map.entry("lodDistance", 256),
            Map.entry("lodQuality", 2),
            Map.entry("culling", 2),
            Map.entry("frameGen", 0),
            Map.entry("lowLatency", 0));

    /**
     * Java cannot create a generic array directly, so tiers casts a raw array. Its order must
     * follow LOW, MEDIUM, HIGH.
     */
    private static final Map<String, Integer>[] TIERS = tiers();

    @SuppressWarnings("unchecked")
    private static Map<String, Integer>[] tiers() {
        return new Map[] {LOW_VALUES, MEDIUM_VALUES, HIGH_VALUES};
    }

    private Presets() {
    }

    /** The values a non-Smart preset sets, keyed by option id. */
    public static Map<String, Integer> values(int preset) {
        return TIERS[preset];
    }

    /**
     * Applies {@code preset}: Smart switches every option that supports it to Smart, the other
     * presets write their value to each option they list.
     */
    public static void apply(int preset, Iterable<Option<?>> options) {
        for (Option<?> option : options) {
            if (preset == SMART) {
                // toggleSmart flips the mode, so it only runs when Smart is off; calling it on an
                // option already in Smart would turn Smart off.
                if (option.hasSmart() && !option.isSmart()) option.toggleSmart();
                continue;
            }
            // The lookup maps come from Map.ofEntries, whose get throws on a null key, so options
            // without an id are skipped first.
            if (option.id() == null) continue;
            Integer value = TIERS[preset].get(option.id());
            if (value != null) option.setPresetValue(value);
        }
    }

    /** Which preset every option currently sits on, or -1. Checks Smart first, then down to Low. */
    public static int matching(Iterable<Option<?>> options) {
        // Going from high to low means a higher tier wins when tiers agree. For example, if only a
        // mipmaps option is bound (4 in every table), the result is HIGH (2).
        for (int preset = SMART; preset >= LOW; preset--) {
            if (matches(preset, options)) return preset;
        }
        return -1;
    }

    /** Whether {@code options} already hold {@code preset}'s values. */
    static boolean matches(int preset, Iterable<Option<?>> options) {
        // An empty set proves nothing; it trivially matches every preset. Count the options we
        // actually checked.
        boolean any = false;
        for (Option<?> option : options) {
            if (preset == SMART) {
                if (!option.hasSmart()) continue;
                any = true;
                // One option that supports Smart but is not in Smart is enough to rule Smart out.
                if (!option.isSmart()) return false;
                continue;
            }
            if (option.id() == null) continue;
            Integer value = TIERS[preset].get(option.id());
            if (value == null) continue;
            any = true;
            // equals compares the Integer values, not object identity, so boxed values outside the
            // small cached range still match.
            if (!value.equals(option.getNewValue())) return false;
        }
        return any;
    }
}
