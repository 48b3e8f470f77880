package dev.refine.render.texture;

/**
 * Per-sprite flag recording whether an animation tick is still waiting to be uploaded.
 *
 * <p>{@link #skip} - a tick passed without the sprite being uploaded.
 */
public final class AnimationUploadClock {
  private boolean pending;

  /** A content tick passed while this sprite was not uploaded. */
  public void skip() {
    pending = true;
  }

  /**
   * Reports whether the caller should upload the sprite now. Returns false when nothing is
   * pending; clears the pending tick and returns false when the sprite was already uploaded this
   * tick; otherwise returns true only when the sprite is active and there is budget. After a
   * successful upload the caller is expected to call {@link #uploaded}.
   */
  public boolean due(boolean active, boolean uploadedThisTick, boolean budget) {
    // Nothing to do when no tick was skipped since the last upload.
    if (!pending) return false;
    // An upload already happened this tick and carried the latest frame, so the skipped tick is
    // dropped.
    if (uploadedThisTick) { pending = false; return false; }
    // An inactive sprite, or one with no budget left, stays pending and is retried on a later
    // call.
    return active && budget;
  }

  /** The caller uploaded the pending tick. */
  public void uploaded() {
    pending = false;
  }

  public boolean pending() {
    return pending;
  }
}
