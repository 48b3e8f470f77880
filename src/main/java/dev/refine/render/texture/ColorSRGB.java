package dev.refine.render.texture;

/**
 * Conversions between 8-bit sRGB channels and linear light, using the exact sRGB transfer curve.
 * Packed colours are ABGR ({@code a << 24 | b << 16 | g << 8 | r}), as in NativeImage pixels and
 * {@code FastColor.ABGR32}.
 */
public final class ColorSRGB {
    /**
     * There are only 256 inputs, so the curve is tabulated once. The reverse direction takes
     * floats and is computed on each call.
     */
    private static final float[] TO_LINEAR = new float[256];

    static {
        for (int i = 0; i < 256; i++) {
            double c = i / 255.0;
            TO_LINEAR[i] = (float) (c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
    }

    private ColorSRGB() {
    }

    /** An sRGB channel (0-255) as linear light in 0..1. */
    public static float srgbToLinear(int c) {
        // Masked to the low byte, so 256 reads as 0 and -1 as 255 instead of failing.
        return TO_LINEAR[c & 0xFF];
    }

    /** Linear channels (clamped to 0..1) converted to sRGB and packed as ABGR with {@code alpha}. */
    public static int linearToSrgb(float r, float g, float b, int alpha) {
        return (alpha & 0xFF) << 24 | toSrgb(b) << 16 | toSrgb(g) << 8 | toSrgb(r);
    }

    private static int toSrgb(float linear) {
        double c = Math.max(0.0, Math.min(1.0, linear));
        double s = c <= 0.0031308 ? c * 12.92 : 1.055 * Math.pow(c, 1 / 2.4) - 0.055;
        // Rounded, not truncated: linear 0.5 gives s ≈ 0.7354, and 0.7354 × 255 ≈ 187.5 rounds to
        // 188.
        return (int) Math.round(s * 255.0);
    }
}
