/*
 * Holds per-section state as parallel arrays, one slot per section of a width by height by width
 * grid, with the same index used across every array; flag bits are combined in one byte per slot
 * and changed through setFlag.
 */
package dev.refine.render.chunk;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Per-section visibility classification.
 */
public final class SectionData {

    /**
     * Each flag is a distinct bit, so any mix fits in one byte.
     */
    public static final byte EMPTY = 1;
    public static final byte BLOCK_ENTITIES = 1 << 1;
    public static final byte DIRTY = 1 << 2;
    public static final byte ANIMATED = 1 << 3;

    public final int width;
    public final int height;

    // visibility edges stored as bitmask
    public final long[] visibility;
    public final byte[] flags;

    public final byte[] adjDirs;

    public final short[] area;
    public final byte[] frustumIndex;
    public final short[] lastFrame;

    // traversal
    public final byte[] mainDir;
    public final byte[] sourceDirs;
    public final byte[] directions;
    public final byte[] steps;
    public final byte[] directionChanges;

    public final int[] sectionX;
    public final int[] sectionZ;

    public final int[] changes;
    // unique per instance, kept in the upper 32 bits
    public final long epoch = (long) EPOCHS.incrementAndGet() << 32;
    private static final AtomicInteger EPOCHS = new AtomicInteger();

    SectionData(int width, int height) {
        // Width 8 and height 4 give 8 * 4 * 8 = 256 slots per array.
        int count = width * height * width;
        this.width = width;
        this.height = height;

        this.visibility     = new   long[count];
        this.flags          = new   byte[count];

        this.adjDirs        = new   byte[count];

        this.area           = new  short[count];
        this.frustumIndex   = new   byte[count];
        this.lastFrame      = new  short[count];

        this.mainDir        = new byte[count];
        this.sourceDirs     = new byte[count];
        this.directions     = new byte[count];
        this.steps          = new byte[count];
        this.directionChanges = new byte[count];

        this.sectionX        = new int[count];
        this.sectionZ        = new int[count];

        this.changes        = new   int[count];

        Arrays.fill(sectionX, Integer.MIN_VALUE);
        Arrays.fill(lastFrame, (short) -1);
        // Every slot starts with DIRTY | EMPTY, the byte value 5.
        Arrays.fill(flags, (byte) (DIRTY | EMPTY));
    }

    void setFlag(int index, byte mask, boolean set) {
        // Setting ORs the mask in, and clearing ANDs with its complement, so other bits stay
        // unchanged; clearing DIRTY from 5 leaves 1.
        flags[index] = set ? (byte) (flags[index] | mask) : (byte) (flags[index] & ~mask);
    }
}
