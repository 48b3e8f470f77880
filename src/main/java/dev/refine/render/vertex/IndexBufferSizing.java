/*
 * Converts index counts to byte sizes and picks growth capacities. Multiplying in long lets it
 * reject negative counts and products past Integer.MAX_VALUE, and growth is clamped to int range.
 */
package dev.refine.render.vertex;

import com.mojang.blaze3d.vertex.VertexFormat;

/** Bounds and growth rules for index buffers. */
public final class IndexBufferSizing {
  private IndexBufferSizing() {}

  public static int indexBufferSize(int indexCount, VertexFormat.IndexType type) {
    if (indexCount < 0) throw new IllegalArgumentException("Negative index count: " + indexCount);
    long bytes = (long) indexCount * type.f_166924_;
    if (bytes > Integer.MAX_VALUE) {
      throw new IllegalArgumentException("Index buffer size exceeds 2 GiB: " + bytes);
    }
    return (int) bytes;
  }

  public static int grownCapacity(int current, int required) {
    // Grows by half plus 16, so 100 becomes 166, unless required is larger.
    long grown = Math.max(required, (long) current + (current >> 1) + 16L);
    return (int) Math.min(grown, Integer.MAX_VALUE);
  }
}
