/*
 * Checks that MipmapFilter.transparentFill returns -1 when there is nothing to fill or no colour
 * to fill from.
 */
package dev.refine.render.texture;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryUtil;

class MipmapFilterTest {
    /**
     * Writes the ints into a fresh native block and frees it in finally, even if the call throws.
     */
    private static int fill(int... abgr) {
        long pixels = MemoryUtil.nmemAlloc(abgr.length * 4L);
        try {
            for (int i = 0; i < abgr.length; i++) MemoryUtil.memPutInt(pixels + i * 4L, abgr[i]);
            return MipmapFilter.transparentFill(pixels, abgr.length);
        } finally {
            MemoryUtil.nmemFree(pixels);
        }
    }

    @Test
    void thereIsNoFillWithNothingToFillOrNothingToTakeAColourFrom() {
        // Both pixels have a nonzero top alpha byte, so none is transparent; below, both top bytes
        // are zero.
        assertEquals(-1, fill(0xFF0000FF, 0x55FF0000));
        assertEquals(-1, fill(0x00FFFFFF, 0x000000FF));
    }
}
