package dev.refine.vulkan.util;

import static org.lwjgl.system.MemoryUtil.memGetFloat;
import static org.lwjgl.system.MemoryUtil.memPutFloat;

/**
 * Fog-shape helpers.
 * <p>
 * {@link #write(long, float, float, float, int, long)} builds the fog-shape payload;
 * {@link #distance} computes the shape-specific fog distance.
 */
public final class FogShapeMath {
    private FogShapeMath() {
    }

    /**
     * Writes a 16-byte fog-shape payload through {@code outPtr}:
     * <pre>
     * vec3 unitDir;  // upper 3x3 of the matrix at mvPtr applied to the given direction, normalized
     * float kind;    // 0 = sphere, 1 = cylinder
     * </pre>
     */
    public static void write(long mvPtr, float eyeDx, float eyeDy, float eyeDz, int kind, long outPtr) {
        // Reads the first three floats of each of the first three 16-byte groups of a 4x4 float
        // matrix, so offsets 12, 28 and 44 (translation) are skipped and only direction is
        // transformed.
        float m00 = memGetFloat(mvPtr);
        float m01 = memGetFloat(mvPtr + 4L);
        float m02 = memGetFloat(mvPtr + 8L);
        float m10 = memGetFloat(mvPtr + 16L);
        float m11 = memGetFloat(mvPtr + 20L);
        float m12 = memGetFloat(mvPtr + 24L);
        float m20 = memGetFloat(mvPtr + 32L);
        float m21 = memGetFloat(mvPtr + 36L);
        float m22 = memGetFloat(mvPtr + 40L);

        float fx = m00 * eyeDx + m01 * eyeDy + m02 * eyeDz;
        float fy = m10 * eyeDx + m11 * eyeDy + m12 * eyeDz;
        float fz = m20 * eyeDx + m21 * eyeDy + m22 * eyeDz;
        // Zero, NaN or infinite length (e.g. a zero direction or a NaN matrix entry) would give a
        // non-unit or NaN result, so +Y is written instead.
        float fl = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
        // Degenerate or non-finite length: fall back to +Y.
        if (fl > 1.0e-6f && Float.isFinite(fl)) {
            float inv = 1.0f / fl;
            fx *= inv;
            fy *= inv;
            fz *= inv;
        } else {
            fx = 0.0f;
            fy = 1.0f;
            fz = 0.0f;
        }
        memPutFloat(outPtr, fx);
        memPutFloat(outPtr + 4L, fy);
        memPutFloat(outPtr + 8L, fz);
        // Any nonzero kind is written as 1 (cylinder).
        memPutFloat(outPtr + 12L, kind == 0 ? 0.0f : 1.0f);
    }

    /** Fog distance, CPU-side. {@code kind}: 0 = sphere, 1 = cylinder. */
    public static float distance(float dx, float dy, float dz, float ux, float uy, float uz, float kind) {
        float horizontalSq = dx * dx + dy * dy + dz * dz;
        // Any kind below 0.5 is treated as sphere.
        if (kind < 0.5f) {
            return (float) Math.sqrt(horizontalSq);
        }
        float along = dx * ux + dy * uy + dz * uz;
        // Rounding can push this slightly below zero, and sqrt of a negative would return NaN.
        float perpSq = Math.max(horizontalSq - along * along, 0.0f);
        // Takes the larger of the distance from the axis and the distance along it; assumes u is
        // unit length. Example: d=(3,4,0), u=(0,1,0) gives along 4, perp 3, result 4.
        return Math.max((float) Math.sqrt(perpSq), Math.abs(along));
    }
}
