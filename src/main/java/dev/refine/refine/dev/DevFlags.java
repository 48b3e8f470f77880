package dev.refine.refine.dev;

/**
 * Dev-only switches, each read once from a JVM system property at class load
 * (for example {@code -Drefine.dev.legacyAlloc=true}). All are off by default.
 */
public final class DevFlags {

    private DevFlags() {
    }

    /**
     * Each flag is a static final read once at class load, so changing the property later has no
     * effect.
     */
    public static final boolean LEGACY_ALLOC = Boolean.getBoolean("refine.dev.legacyAlloc");

    public static final boolean LEGACY_REGION = Boolean.getBoolean("refine.dev.legacyRegion");

    public static final boolean LEGACY_REBUILD_PACE =
            Boolean.getBoolean("refine.dev.legacyRebuildPace");

    /** 0 disables. */
    public static final int VERIFY_REGION = Integer.getInteger("refine.dev.verifyRegion", 0);

    public static final boolean LEGACY_WORLDGEN = Boolean.getBoolean("refine.dev.legacyWorldgen");

    /** 0 disables. */
    public static final int VERIFY_WORLDGEN = Integer.getInteger("refine.dev.verifyWorldgen", 0);

    public static final boolean LEGACY_GRAPH = Boolean.getBoolean("refine.dev.legacyGraph");

    public static final boolean LEGACY_HUD_BATCH =
            Boolean.getBoolean("refine.dev.legacyHudBatch");
}
