package dev.refine.refine.lod;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class LodCoverageTest {
    @Test
    void coverageFollowsProbesLossesAndAMovingOrigin() {
        LodCoverage cov = new LodCoverage();
        LodCoverage.ColumnCheck check = (x, z) -> x < 13;
        // Block bounds are min x, min z, max x, max z, with the max exclusive. So 208 / 16 = 13
        // stops just before the first uncovered chunk.
        cov.update(5, 10, 20, 64, check); // chunks 10..14 x 20..24, columns 10..12 covered
        assertTrue(cov.fullyCovered(160, 320, 208, 400));
        assertFalse(cov.fullyCovered(160, 320, 209, 400)); // one block into chunk 13
        assertFalse(cov.fullyCovered(144, 320, 208, 400)); // outside the grid

        // Only losses bump the lost version.
        long lostVersion = cov.lostVersion();
        cov.invalidate(11, 22); // unloaded: uncovered at once, and re-probed on the next update
        assertFalse(cov.fullyCovered(160, 320, 208, 400));
        assertEquals(lostVersion + 1, cov.lostVersion());
        cov.update(5, 10, 20, 64, check);
        assertTrue(cov.fullyCovered(160, 320, 208, 400));
        assertEquals(lostVersion + 1, cov.lostVersion()); // gains never move it

        cov.update(5, 11, 20, 64, check); // one chunk east: columns 11, 12 keep their state
        assertTrue(cov.fullyCovered(176, 320, 208, 400));
        ByteBuffer mask = ByteBuffer.allocate(LodCoverage.BYTES);
        cov.pack(mask);
        // The mask is one row of five bits per chunk z, with bit x - 11. After the move, columns
        // 11 and 12 are set in every row, and chunk 15 fails the check like 13 and 14.
        assertEquals(0b11 | 0b11 << 5 | 0b11 << 10 | 0b11 << 15 | 0b11 << 20, mask.getInt(0));
    }
}
