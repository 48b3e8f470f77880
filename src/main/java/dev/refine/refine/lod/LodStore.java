package dev.refine.refine.lod;

import dev.refine.Initializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * On-disk cache of generated LOD tiles, under
 * {@code .../refine_lod/<dim>/v3/<level>/<tx>.<tz>.lod}.
 *
 * <p>The v3 format stores <em>samples</em>, not baked vertices: the grid in {@link LodSample}'s
 * packing, four longs per column. The palette persists next to the tiles.
 *
 * <p>Older caches are still read: the v2 per-level files, and v1's 2&times;2 quadrant files (64x64,
 * of which the quarter belonging to the tile is taken). They carry integer colours, so they come
 * back as legacy packs.
 */
final class LodStore {
    /**
     * Every tile file, current or legacy, starts with this value; a file that does not is
     * rejected, never parsed.
     */
    private static final int MAGIC = 0x5246_4C44; // "RFLD"

    /** Format version of the tiles written by this store. */
    static final int VERSION = 3;
    private static final int OLD_QUADRANT_VERSION = 1; // v1 quadrant files, read for migration
    private static final int OLD_VERSION = 2;       // last per-level format, read for migration

    /** The directory this store was opened at: {@code .../refine_lod/<dim>}. */
    private final Path root;
    /**
     * All v3 tiles and the palette live here; legacy v2 files sit under root/v2 and v1 quadrant
     * files directly under root.
     */
    private final Path dir;
    private final LodPalette palette;
    private boolean warned;
    /**
     * The cache dir could neither be opened nor moved aside: tiles are neither loaded nor saved.
     */
    private boolean ignoreTiles;

    LodStore(Path root) {
        this.root = root;
        dir = root.resolve("v3");
        LodPalette p;
        try {
            p = new LodPalette(dir.resolve("palette.txt"));
        } catch (IllegalStateException e) {
            // Unreadable cache dir: rename it out of the way and start over in a fresh dir. If even
            // that fails, run without a cache at all.
            Initializer.LOGGER.warn("ReFine LOD: {}; the cache starts over", e.getMessage());
            try {
                // The old directory is renamed, not deleted, so a second palette open sees an
                // empty path and can start fresh.
                Files.move(dir, root.resolve("v3-unreadable-" + System.currentTimeMillis()));
                p = new LodPalette(dir.resolve("palette.txt"));
            } catch (IOException | IllegalStateException moveFailed) {
                // Last resort: a palette without a file, so the store still hands out a usable
                // palette while tiles stay off.
                p = new LodPalette(null);
                ignoreTiles = true;
            }
        }
        palette = p;
    }

    Path dir() {
        return dir;
    }

    LodPalette palette() {
        return palette;
    }

    private Path file(int level, int tx, int tz) {
        return dir.resolve(Integer.toString(level)).resolve(tx + "." + tz + ".lod");
    }

    /**
     * Loads a tile's sample grid, or {@code null} when the cache cannot supply one. With
     * {@code keepOld} the v2/v1 files of older installs are read and converted as a fallback.
     */
    long[] load(int level, int tx, int tz, boolean keepOld) {
        // With the cache switched off every load misses, so the caller generates or waits instead.
        if (ignoreTiles) return null;
        Path path = file(level, tx, tz);
        if (Files.isRegularFile(path)) {
            long[] current = loadCurrent(path);
            // Unreadable current tiles fall through to the legacy caches.
            if (current != null) return current;
        }
        // Only the current-format file is consulted unless the caller asks for the migration path.
        if (!keepOld) return null;
        // v2: one file per tile and level.
        long[] old = loadOld(root.resolve("v2").resolve(Integer.toString(level)).resolve(tx + "." + tz + ".lod"));
        if (old != null) return old;
        return loadOldQuadrant(level, tx, tz);
    }

    private long[] loadCurrent(Path path) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new InflaterInputStream(Files.newInputStream(path)), 16 * 1024))) {
            // The header must match this build exactly: format, version, tile side and four longs
            // per column; any mismatch reads as a miss.
            if (in.readInt() != MAGIC || in.readInt() != VERSION || in.readInt() != LodTile.N || in.readInt() != LodSample.W) {
                return null;
            }
            long[] data = new long[LodTile.N * LodTile.N * LodSample.W];
            for (int i = 0; i < data.length; i++) {
                data[i] = in.readLong();
            }
            // Trailing bytes mean the file is not exactly one tile, so it is treated as unreadable
            // rather than trusted partially.
            return in.read() == -1 ? data : null;
        } catch (IOException e) {
            // Truncated or corrupt deflate data ends up here too; a miss, never an exception to
            // the caller.
            return null;
        }
    }

    /** v2 (or v1) per-tile file: MAGIC(4) VERSION(4) N(4) and N&times;N columns, converted to samples. */
    private long[] loadOld(Path path) {
        if (!Files.isRegularFile(path)) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new InflaterInputStream(Files.newInputStream(path)), 16 * 1024))) {
            if (in.readInt() != MAGIC) return null;
            int version = in.readInt();
            // Both legacy versions share this layout, so v1 files found at v2 paths are accepted
            // as well.
            if ((version != OLD_VERSION && version != OLD_QUADRANT_VERSION) || in.readInt() != LodTile.N) return null;
            long[] old = new long[LodTile.N * LodTile.N];
            for (int i = 0; i < old.length; i++) old[i] = in.readLong();
            return in.read() == -1 ? convert(old) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * v1: one MAGIC(4) OLD_QUADRANT_VERSION(4) SIZE(4) and 2N&times;2N columns for four tiles per
     * file; the quarter belonging to the requested tile is kept.
     */
    private long[] loadOldQuadrant(int level, int tx, int tz) {
        // Four tiles share one v1 file: tiles 2k and 2k+1 map to file k; floorDiv keeps negatives
        // right, e.g. tx -1 and -2 both go to file -1.
        Path path = root.resolve(Integer.toString(level)).resolve(Math.floorDiv(tx, 2) + "." + Math.floorDiv(tz, 2) + ".lod");
        if (!Files.isRegularFile(path)) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new InflaterInputStream(Files.newInputStream(path))))) {
            // The v1 side is twice the tile side, 64 when N is 32.
            if (in.readInt() != MAGIC || in.readInt() != OLD_QUADRANT_VERSION || in.readInt() != LodTile.N * 2) return null;
            long[] old = new long[LodTile.N * LodTile.N];
            // floorMod picks the quarter: tx -1 gives 1, so the right half, columns 32 to 63.
            int x0 = Math.floorMod(tx, 2) * LodTile.N;
            int z0 = Math.floorMod(tz, 2) * LodTile.N;
            // The whole file is read, even past the wanted quarter, so the end-of-stream check
            // below still holds.
            for (int z = 0; z < LodTile.N * 2; z++) {
                for (int x = 0; x < LodTile.N * 2; x++) {
                    long value = in.readLong();
                    if (x >= x0 && x < x0 + LodTile.N && z >= z0 && z < z0 + LodTile.N) {
                        old[(z - z0) * LodTile.N + (x - x0)] = value;
                    }
                }
            }
            return in.read() == -1 ? convert(old) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Converts old v1/v2 columns into sample columns: the integer colour becomes a legacy pack,
     * void columns are written as void.
     */
    static long[] convert(long[] old) {
        long[] data = new long[old.length * LodSample.W];
        LodSample.Column c = new LodSample.Column();
        for (int i = 0; i < old.length; i++) {
            long s = old[i];
            // Bits 48 and 49 hold the source; 0 means no data for that column.
            int src = (int) (s >>> 48 & 3);
            if (src == 0) continue; // no source: the column stays empty
            // The short cast sign-extends bits 32 to 47, so heights below zero survive, e.g.
            // 0xFFF0 becomes -16.
            int height = (short) (s >>> 32);
            // Bit 52 flags a void column; it keeps only source and height.
            if ((s & 0x10_0000_0000_0000L) != 0) {
                LodSample.writeVoid(data, i, src, height);
            } else {
                c.reset(src);
                c.legacy = true;
                c.height = height;
                // Only the low 24 bits carry the RGB colour; other fields are taken as set above.
                c.tint = (int) (s & 0x00FF_FFFFL);
                c.write(data, i);
            }
        }
        return data;
    }

    boolean save(int level, int tx, int tz, long[] data) {
        // A wrong-sized grid is a caller bug, so it throws even when the cache is switched off.
        if (data == null || data.length != LodTile.N * LodTile.N * LodSample.W) {
            throw new IllegalArgumentException("LOD cache tile must contain " + (LodTile.N * LodTile.N) + " columns");
        }
        // Reported as saved so callers do not retry against a cache that will never be written.
        if (ignoreTiles) return true;
        // The palette goes to disk first so no stored tile refers to palette entries that were
        // never written.
        palette.save();
        Path path = file(level, tx, tz);
        // Writing to a sibling and renaming keeps a crash from leaving a half-written tile under
        // the real name.
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            Files.createDirectories(path.getParent());
            // The stream must be closed, flushing the deflater, before the move, or the renamed
            // file would be truncated.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new DeflaterOutputStream(Files.newOutputStream(tmp)), 16 * 1024))) {
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                out.writeInt(LodTile.N);
                out.writeInt(LodSample.W);
                for (long v : data) out.writeLong(v);
            }
            try {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Where atomic rename is unavailable a plain replace is used; a reader could then
                // briefly see the old or missing file.
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException e) {
            // Only the first failure is logged per store, so a full or read-only disk does not
            // flood the log.
            if (!warned) {
                warned = true;
                Initializer.LOGGER.warn("ReFine LOD: cannot write the LOD cache in {}: {}", dir, e.toString());
            }
            return false;
        }
    }
}
