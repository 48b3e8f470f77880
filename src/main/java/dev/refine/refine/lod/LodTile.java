package dev.refine.refine.lod;

/**
 * One square of level-of-detail terrain: {@link #N} columns across, each column
 * {@code 1 << level} blocks apart.
 *
 * <p>The tile holds the column {@link #data samples} its mesh is built from (see
 * {@link LodSample} for the layout), the resident mesh slices in the {@link LodArena}, and the
 * session's bookkeeping for loading, meshing and drawing it.
 */
final class LodTile {
    /** Side length in columns of a tile. */
    static final int N = 32;

    /**
     * Zero is the finest level; each step doubles column spacing and the tile's span.
     */
    final int level;
    /** Tile grid coordinate at {@link #level}. */
    final int tx, tz;
    /** {@code level << 58 | (tx & 0x1FFFFFFF) << 29 | (tz & 0x1FFFFFFF)}. */
    final long key;
    /** World blocks per side (N at level 0). */
    final int size;
    /**
     * World block coordinates of the tile's minimum corner.
     */
    final int x0, z0;

    /** Packed sample columns, four longs per column. */
    long[] data;

    /** Samples diverged from the disk cache. */
    boolean diskDirty;

    /** Generation of this tile's samples is complete. */
    boolean genComplete;

    /** Bumped when the tile's samples change; starts at 1. */
    volatile int version = 1;

    volatile boolean wanted;
    /** On the pending queue. */
    volatile boolean queued;
    volatile long retryAfterNs;
    volatile long lastWantedNs;

    /** Resident terrain vertices. */
    LodArena.Slice vertices;
    /** Vertices rendered by the water pass. */
    LodArena.Slice water;
    int vertexCount;
    int waterCount;
    int plantStart;
    /** Per-face vertex offsets into the mesh. */
    int[] faceStart = new int[7];
    /** The {@link #version} the current mesh was built from. */
    int meshVersion;
    /** Materials baked into the current mesh. */
    int meshMaterials;

    boolean meshComplete;

    /** Min/max heights of the mesh. */
    int minY;
    int maxY;

    long lastDrawFrame;
    long lastUploadNs;
    volatile boolean inMeshed;
    /** Distance (blocks) to the camera in the current frame pass. */
    double distance;
    /** Inside the desired ring of the current frame pass. */
    boolean desired;
    /** The tile sits in the unready set. */
    boolean inUnready;

    LodTile(int level, int tx, int tz) {
        this.level = level;
        this.tx = tx;
        this.tz = tz;
        this.key = key(level, tx, tz);
        // E.g. level 2: columns 4 blocks apart, 128 blocks per side.
        this.size = N << level;
        this.x0 = tx * size;
        this.z0 = tz * size;
    }

    static long key(int level, int tx, int tz) {
        // The long cast before shifting keeps the level bits from being lost in int arithmetic.
        return (long) level << 58 | (tx & 0x1FFF_FFFFL) << 29 | (tz & 0x1FFF_FFFFL);
    }

    int spacing() {
        return 1 << level;
    }

    /** Horizontal distance to a world position. */
    double distanceTo(double x, double z) {
        // Zero on each axis inside the tile, so a position over the tile has distance 0.
        double dx = Math.max(0, Math.max(x0 - x, x - (x0 + size)));
        double dz = Math.max(0, Math.max(z0 - z, z - (z0 + size)));
        return Math.sqrt(dx * dx + dz * dz);
    }
}
