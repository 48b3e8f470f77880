/*
 * Exercises LodStore on a temporary root. A v3 tile and its palette must survive into a fresh
 * store instance, and hand-written older files are converted on load only when legacy loading is
 * asked for. A palette that cannot be read is moved aside, and the store then starts with a fresh
 * one that still saves and loads.
 */
package dev.refine.refine.lod;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.DeflaterOutputStream;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowyDirtBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LodStoreTest {
    @TempDir Path root;

    /**
     * Writes an older-format file as the store reads it: a deflate stream holding a magic int, the
     * version and the side, then side * side longs, with cells past the given ones written as
     * zero.
     */
    private static void write(Path file, int version, int side, long... cells) throws IOException {
        Files.createDirectories(file.getParent());
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(Files.newOutputStream(file)))) {
            out.writeInt(0x5246_4C44);
            out.writeInt(version);
            out.writeInt(side);
            for (int i = 0; i < side * side; i++) out.writeLong(i < cells.length ? cells[i] : 0L);
        }
    }

    @Test
    void tilesAndPaletteRoundTripInV3() {
        LodStore store = new LodStore(root);
        BlockState snowy = Blocks.f_50440_.m_49966_().m_61124_(SnowyDirtBlock.f_56637_, true);
        LodSample.Column c = new LodSample.Column().reset(LodSample.SRC_REAL);
        c.height = -20;
        c.top = store.palette().id(snowy);
        c.waterDepth = 3;
        c.canopy = store.palette().id(Blocks.f_50050_.m_49966_());
        c.canopyTop = 5;
        c.canopyThick = 2;
        long[] data = new long[4096];
        c.write(data, 1023);
        LodSample.writeVoid(data, 0, LodSample.SRC_GEN, -64);
        assertTrue(store.save(2, -3, 5, data));

        LodStore again = new LodStore(root);
        // The second store reads the same root, so both the tile and the palette it refers to must
        // come back from disk; assertSame shows the saved id maps back to the identical state
        // instance.
        assertArrayEquals(data, again.load(2, -3, 5, false));
        assertSame(snowy, again.palette().state(c.top));
        assertNull(again.load(2, -3, 6, true));
        // A tile must hold 4096 longs, 1024 columns of four, so a 1024-long array is rejected.
        assertThrows(IllegalArgumentException.class, () -> again.save(0, 0, 0, new long[1024]));
    }

    @Test
    void olderCachesAreReadAsLegacyColumns() throws IOException {
        // v2: src 1, height -16, colour 0x123456; then a void column at height 10.
        long column = 1L << 48 | 0xFFF0L << 32 | 0x123456, hole = 2L << 48 | 10L << 32 | 1L << 52;
        write(root.resolve("v2/1/4.-2.lod"), 2, 32, column, hole);
        LodStore store = new LodStore(root);
        assertNull(store.load(1, 4, -2, false));
        long[] d = store.load(1, 4, -2, true);
        LodSample.Column c = new LodSample.Column().read(d, 0);
        assertTrue(c.legacy);
        assertEquals(1, c.src);
        assertEquals(-16, c.height);
        assertEquals(0x123456, c.tint);
        assertTrue(c.read(d, 1).isVoid);
        assertEquals(10, c.height);
        assertTrue(LodSample.unknown(d, 2));

        // v1: one 64 x 64 file per 2 x 2 tiles; tile (-1, 0) is its upper-right quarter.
        long[] cells = new long[64 * 4 + 32 + 4];
        cells[cells.length - 1] = column;
        write(root.resolve("0/-1.0.lod"), 1, 64, cells);
        d = store.load(0, -1, 0, true);
        // The last cell, index 291 of the 64-wide file, is row 4, column 35; the tile's half
        // starts at column 32, giving row 4, column 3 of its 32-wide grid, while the zero cell
        // beside it reads as unknown.
        assertEquals(-16, c.read(d, 4 * 32 + 3).height);
        assertTrue(LodSample.unknown(d, 4 * 32 + 2));
    }

    @Test
    void anUnreadablePaletteMovesTheCacheAside() throws IOException {
        Files.createDirectories(root.resolve("v3"));
        Files.write(root.resolve("v3/palette.txt"), new byte[] {(byte) 0xFF, (byte) 0xFE, 'x'});
        LodStore store = new LodStore(root);
        assertEquals(1, store.palette().size());
        try (var list = Files.list(root)) {
            assertTrue(list.anyMatch(p -> p.getFileName().toString().startsWith("v3-unreadable-")));
        }
        assertTrue(store.save(0, 0, 0, new long[4096]));
        assertNotNull(new LodStore(root).load(0, 0, 0, false));
    }
}
