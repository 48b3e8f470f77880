/*
 * Builds and serves a table that maps every block state to a packed colour int, with RGB in the
 * low 24 bits and the TINTED and NONE flags above them. ensure() walks Block.f_49791_ and picks
 * one sprite per state, from its baked model's quads or from shaper.m_110882_. It averages that
 * sprite with average() and publishes the finished map to the volatile colors field in a single
 * write. get() can be called before any build, because it falls back to mapColor() for missing
 * states or a null map.
 */
package dev.refine.refine.lod;

import com.mojang.blaze3d.platform.NativeImage;

import dev.refine.Initializer;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

/** Per-blockstate average colour for the LOD colour texture layer. */
public final class LodColors {
    /** Bit 24: the colour comes from a tinted face or water. */
    static final int TINTED = 1 << 24;
    /** Bit 25: no useful colour (air, render-invisible or no map colour). */
    static final int NONE = 1 << 25;

    /**
     * ensure() replaces this map as a whole and never changes it after assigning it, so a reader
     * that copies the reference sees either a complete map or null.
     */
    private static volatile Reference2IntOpenHashMap<BlockState> colors;
    private static volatile boolean dirty = true;

    private LodColors() {}

    /** Marks the palette for a rebuild on the next ensure(). */
    public static void invalidate() {
        dirty = true;
    }

    static boolean ready() {
        return colors != null;
    }

    /** (Re)builds the palette if invalidated. */
    static void ensure() {
        if (!dirty && colors != null) return;
        // Cleared before building rather than after, so an invalidate() that arrives during the
        // build leaves dirty set and forces another rebuild on the next ensure().
        dirty = false;
        long t0 = System.nanoTime();
        Reference2IntOpenHashMap<BlockState> map = new Reference2IntOpenHashMap<>(32768);
        Map<TextureAtlasSprite, Integer> sprites = new IdentityHashMap<>();
        BlockModelShaper shaper = Minecraft.m_91087_().m_91289_().m_110907_();
        // compute() reseeds this generator before each quad query, so models that choose variants
        // at random return the same quads on every rebuild, whatever order the states are visited
        // in.
        RandomSource rand = RandomSource.m_216335_(42L);
        int failed = 0;
        for (BlockState state : Block.f_49791_) {
            int c;
            try {
                c = compute(state, shaper, rand, sprites);
            } catch (Throwable t) {
                failed++;
                c = mapColor(state); // graceful fallback, never crash the pass
            }
            map.put(state, c);
        }
        colors = map;
        Initializer.LOGGER.info("ReFine LOD: block palette {} states / {} textures in {} ms{}",
            map.size(), sprites.size(), (System.nanoTime() - t0) / 1_000_000,
            failed > 0 ? " (" + failed + " from map colours)" : "");
    }

    /** Palette lookup with map-colour fallback. */
    static int get(BlockState state) {
        Reference2IntOpenHashMap<BlockState> map = colors;
        if (map != null) {
            // -1 works as a miss marker because stored values use at most bits 0 to 25, so no
            // stored value equals -1.
            int c = map.getOrDefault(state, -1);
            if (c != -1) return c;
        }
        return mapColor(state);
    }

    private static int compute(BlockState state, BlockModelShaper shaper, RandomSource rand,
                               Map<TextureAtlasSprite, Integer> sprites) {
        if (state.m_60795_()) return NONE;
        // liquid marks INVISIBLE states whose m_60819_() result fails m_76178_(). These states
        // skip the NONE return and take the particle-sprite path at the end.
        boolean liquid = state.m_60799_() == RenderShape.INVISIBLE
            && !state.m_60819_().m_76178_();
        if (state.m_60799_() == RenderShape.INVISIBLE && !liquid) return NONE;

        if (state.m_60799_() == RenderShape.MODEL && !liquid) {
            BakedModel model = shaper.m_110893_(state);
            // Reseeding before each query keeps the UP query and the fallback null-direction query
            // independent of earlier states.
            rand.m_188584_(42L);
            List<BakedQuad> quads = model.m_213637_(state, Direction.UP, rand);
            if (quads.isEmpty()) {
                rand.m_188584_(42L);
                quads = model.m_213637_(state, null, rand);
            }
            TextureAtlasSprite sprite;
            boolean tinted;
            if (!quads.isEmpty()) {
                BakedQuad quad = quads.get(0);
                for (BakedQuad q : quads) { // prefer a tinted face (grass, leaves, ...)
                    if (q.m_111304_()) { quad = q; break; }
                }
                sprite = quad.m_173410_();
                tinted = quad.m_111304_();
            } else {
                sprite = shaper.m_110882_(state); // models with no quads (rare)
                tinted = false;
            }
            // The per-sprite cache stores colours without flags, so TINTED is ORed in per state.
            // Two states sharing a sprite can differ only in this bit.
            return average(sprite, sprites, state) | (tinted ? TINTED : 0);
        }
        // Entity / fluid renderers: break particle is the canonical texture.
        TextureAtlasSprite sprite = shaper.m_110882_(state);
        // On this path only fluids tagged f_13131_ are flagged TINTED; other blocks get the
        // particle sprite's plain average.
        boolean tinted = state.m_60819_().m_205070_(FluidTags.f_13131_) && !state.m_60819_().m_76178_();
        return average(sprite, sprites, state) | (tinted ? TINTED : 0);
    }

    /** Alpha-weighted RGB average of a sprite's first frame. */
    private static int average(TextureAtlasSprite sprite, Map<TextureAtlasSprite, Integer> cache,
                               BlockState state) {
        Integer cached = cache.get(sprite);
        if (cached != null) return cached;
        int rgb;
        try {
            SpriteContents contents = sprite.m_245424_();
            NativeImage image = contents.getOriginalImage();
            // Clamping to both the contents size and the image size keeps every read inside the
            // image and limits the loop to the first frame's region.
            int w = Math.min(contents.m_246492_(), image.m_84982_());
            int h = Math.min(contents.m_245330_(), image.m_85084_());
            long r = 0, g = 0, b = 0, n = 0;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int p = image.m_84985_(x, y); // ABGR
                    int a = p >>> 24;
                    if (a < 24) continue; // skip near-transparent fringes
                    // Each channel is weighted by alpha. For example, an opaque red pixel (a=255)
                    // plus a blue pixel with a=128 gives n=383, red 65025/383=169 and blue
                    // 32640/383=85, so the result is 0xA90055.
                    r += (long) (p & 0xFF) * a;
                    g += (long) ((p >> 8) & 0xFF) * a;
                    b += (long) ((p >> 16) & 0xFF) * a;
                    n += a;
                }
            }
            // Near-fully-transparent sprite: fall back to the block's map colour.
            rgb = n == 0 ? mapColor(state) : (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
        } catch (Throwable t) {
            rgb = mapColor(state);
        }
        // Results, including fallbacks, are cached per sprite for the rest of this pass.
        cache.put(sprite, rgb);
        return rgb;
    }

    private static int mapColor(BlockState state) {
        try {
            if (state.m_60795_()) return NONE; // never put fake colour in the texture
            int c = state.m_284242_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_).f_283871_;
            // A map colour of 0 counts as no colour. Masking with 0xFFFFFF keeps any higher bits
            // from being read as flags.
            return c == 0 ? NONE : c & 0xFFFFFF;
        } catch (Throwable t) {
            // A neutral grey with no flag bits, used when the lookup throws.
            return 0x808080;
        }
    }
}
