/*
 * Downsamples pixels for mipmaps. blend merges a 2x2 block of packed colours into one: alpha comes
 * from a gamma-2.2 average of the four alphas, and colour comes from linearAverage weighted by
 * each pixel's share of the alpha. With cutout set, a derived alpha below ALPHA_CUTOFF becomes 0.
 * transparentFill scans a native pixel run and gives an alpha-weighted colour with alpha 0 for
 * filling transparent texels, or -1 when there is nothing to fill. Both tables are built once in
 * the static initializer.
 */
package dev.refine.render.texture;

import net.minecraft.util.FastColor.ABGR32;

import org.lwjgl.system.MemoryUtil;

public final class MipmapFilter {
  private static final float[] POW22 = new float[256];
  private static final int[] UNIFORM_CUTOUT_ALPHA = new int[256];
  private static final int ALPHA_CUTOFF = 96;

  static {
    for (int i = 0; i < 256; i++) {
      POW22[i] = (float) Math.pow(i / 255f, 2.2D);
    }
    // Each entry is the general blend formula applied to four equal alphas, with the cutout
    // already applied, so blend's uniform branch skips the pow calls.
    for (int i = 0; i < 256; i++) {
      int alpha = (int) (Math.pow((POW22[i] + POW22[i] + POW22[i] + POW22[i]) * 0.25f, 1.0D / 2.2D) * 255.0D);
      UNIFORM_CUTOUT_ALPHA[i] = alpha < ALPHA_CUTOFF ? 0 : alpha;
    }
  }

  private MipmapFilter() {}

  public static int blend(int c00, int c01, int c10, int c11, boolean cutout) {
    int alpha00 = ABGR32.m_266503_(c00);
    int alpha01 = ABGR32.m_266503_(c01);
    int alpha10 = ABGR32.m_266503_(c10);
    int alpha11 = ABGR32.m_266503_(c11);
    int outAlpha;
    if (alpha00 == alpha01 && alpha01 == alpha10 && alpha10 == alpha11) {
      // Identical coverage: use the precomputed result for that alpha.
      outAlpha = cutout ? UNIFORM_CUTOUT_ALPHA[alpha00] : alpha00;
    } else {
      // Example: alphas 255, 255, 0, 0 average to 0.5 in POW22 space; 0.5^(1/2.2) times 255
      // truncates to 186, which stays above the cutoff.
      outAlpha = (int) (Math.pow((POW22[alpha00] + POW22[alpha01] + POW22[alpha10] + POW22[alpha11]) * 0.25f, 1.0D / 2.2D) * 255.0D);
      if (cutout && outAlpha < ALPHA_CUTOFF) outAlpha = 0;
    }
    int total = alpha00 + alpha01 + alpha10 + alpha11;
    // Four fully transparent pixels would divide by zero, so each gets an equal weight and alpha
    // is forced to 0.
    if (total == 0) {
      return linearAverage(c00, c01, c10, c11, 0.25f, 0.25f, 0.25f, 0.25f, 0);
    }
    // The weights sum to 1; for alphas 255, 255, 0, 0 they are 0.5, 0.5, 0, 0, so transparent
    // pixels add no colour.
    float scale = 1f / total;
    return linearAverage(
        c00, c01, c10, c11, alpha00 * scale, alpha01 * scale, alpha10 * scale, alpha11 * scale, outAlpha);
  }

  private static int linearAverage(
      int c00,
      int c01,
      int c10,
      int c11,
      float weight00,
      float weight01,
      float weight10,
      float weight11,
      int alpha) {
    float red = ColorSRGB.srgbToLinear(ABGR32.m_266313_(c00)) * weight00
        + ColorSRGB.srgbToLinear(ABGR32.m_266313_(c01)) * weight01
        + ColorSRGB.srgbToLinear(ABGR32.m_266313_(c10)) * weight10
        + ColorSRGB.srgbToLinear(ABGR32.m_266313_(c11)) * weight11;
    float green = ColorSRGB.srgbToLinear(ABGR32.m_266446_(c00)) * weight00
        + ColorSRGB.srgbToLinear(ABGR32.m_266446_(c01)) * weight01
        + ColorSRGB.srgbToLinear(ABGR32.m_266446_(c10)) * weight10
        + ColorSRGB.srgbToLinear(ABGR32.m_266446_(c11)) * weight11;
    float blue = ColorSRGB.srgbToLinear(ABGR32.m_266247_(c00)) * weight00
        + ColorSRGB.srgbToLinear(ABGR32.m_266247_(c01)) * weight01
        + ColorSRGB.srgbToLinear(ABGR32.m_266247_(c10)) * weight10
        + ColorSRGB.srgbToLinear(ABGR32.m_266247_(c11)) * weight11;
    return ColorSRGB.linearToSrgb(red, green, blue, alpha);
  }

  public static int transparentFill(long pixels, int count) {
    float redSum = 0f, greenSum = 0f, blueSum = 0f, alphaSum = 0f;
    boolean transparent = false;
    for (int i = 0; i < count; i++) {
      int pixel = MemoryUtil.memGetInt(pixels + i * 4L);
      int alpha = ABGR32.m_266503_(pixel);
      if (alpha == 0) {
        transparent = true;
        continue;
      }
      redSum += ColorSRGB.srgbToLinear(ABGR32.m_266313_(pixel)) * alpha;
      greenSum += ColorSRGB.srgbToLinear(ABGR32.m_266446_(pixel)) * alpha;
      blueSum += ColorSRGB.srgbToLinear(ABGR32.m_266247_(pixel)) * alpha;
      alphaSum += alpha;
    }
    // Returns -1 when no pixel is transparent, or when count is zero or every pixel is
    // transparent, because then there is nothing to average.
    if (!transparent || alphaSum == 0f) return -1;
    return ColorSRGB.linearToSrgb(redSum / alphaSum, greenSum / alphaSum, blueSum / alphaSum, 0);
  }
}
