package dev.refine.render.texture;

import dev.refine.Initializer;
import dev.refine.interfaces.SpriteContentsMixed;
import dev.refine.refine.lod.LodSystem;
import dev.refine.render.chunk.WorldRenderer;
import dev.refine.render.chunk.compile.thread.BuilderResources;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks which animated sprites are in use, so that only active animations need uploading.
 */
public final class AnimatedSprites {
  /** Upload counters. */
  public static long uploadedTicks;
  /**
   * Plain static longs with no synchronization.
   */
  public static long skippedTicks;
  public static long attemptedUploads;
  public static long cancelledUploads;

  /**
   * False when the sprite-contents class was not mixed into, so every cast to SpriteContentsMixed
   * below is guarded by this flag.
   */
  private static final boolean AVAILABLE =
      SpriteContentsMixed.class.isAssignableFrom(SpriteContents.class);

  private AnimatedSprites() {}

  public static boolean enabled() {
    // With no config loaded yet, filtering defaults to on.
    return AVAILABLE && (Initializer.CONFIG == null || Initializer.CONFIG.animateOnlyVisibleTextures);
  }

  public static boolean hasAnimation(@Nullable TextureAtlasSprite sprite) {
    return AVAILABLE && sprite != null && ((SpriteContentsMixed) sprite.m_245424_()).refine$hasAnimation();
  }

  /** Marks the sprite's animation as active. */
  public static void markActive(@Nullable TextureAtlasSprite sprite) {
    if (AVAILABLE && sprite != null) {
      ((SpriteContentsMixed) sprite.m_245424_()).refine$markActive();
    }
  }

  /** During a chunk build the sprite is collected by the builder; otherwise it is marked directly. */
  public static void touched(TextureAtlasSprite sprite) {
    // A non-null result means this thread is building a chunk; marks are deferred to the builder
    // so they are applied with the build result.
    BuilderResources resources = BuilderResources.building();
    if (resources != null) {
      resources.animatedSprites.add(sprite);
    } else {
      markActive(sprite);
    }
  }

  /**
   * A null array is a no-op; null entries are skipped by the single-sprite overload.
   */
  public static void markActive(TextureAtlasSprite @Nullable [] sprites) {
    if (sprites == null) return;
    for (TextureAtlasSprite sprite : sprites) markActive(sprite);
  }

  public static void markQuads(List<BakedQuad> quads) {
    // Indexed loop avoids allocating an iterator per call.
    for (int i = 0; i < quads.size(); i++) markActive(quads.get(i).m_173410_());
  }

  /**
   * Must run before the animation tick so the active flags reflect what is currently drawn.
   */
  public static void beforeTick() {
    if (!enabled()) return;
    // Let the world renderer and the LOD system mark the sprites they currently use.
    WorldRenderer renderer = WorldRenderer.getInstance();
    if (renderer != null) renderer.markAnimatedSprites();
    LodSystem.markAnimatedSprites();
  }

}
