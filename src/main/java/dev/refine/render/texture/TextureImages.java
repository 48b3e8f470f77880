package dev.refine.render.texture;

/** Invariants for mipmap pyramids. */
public final class TextureImages {
  private TextureImages() {}

  /** Mip levels 0 through {@code maxLevel} make {@code maxLevel + 1} levels. */
  public static boolean mipLevelsMatch(int imageLevels, int maxLevel) {
    // For example, maxLevel 4 needs 5 images.
    return imageLevels == maxLevel + 1;
  }
}
