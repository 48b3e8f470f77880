package dev.refine.refine.lod;

import dev.refine.render.texture.AnimatedSprites;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block-atlas faces of block states for the LOD mesh: per state a top, bottom and side face, plus
 * a cross face for crossed-plane plants. Computed on first use from any thread and cached until
 * {@link #invalidate()}, which also bumps the {@link #generation()} meshes are tagged with.
 */
final class LodMaterials {
    /** Face flag: the base sprite takes the column tint. */
    static final int TINTED = 1;
    /** Face flag: an overlay sprite is drawn over the base. */
    static final int OVERLAY = 2;
    /** Face flag: the overlay takes the column tint. */
    static final int OVERLAY_TINTED = 4;

    /** One face: where its sprites sit in the block atlas and how they are tinted. */
    static final class Face {
        /** Atlas rectangle as 16-bit fractions: u0, v0, u1, v1 from the low bits up. */
        final long sprite;
        /** Overlay origin as 16-bit fractions, u0 then v0; its size is the base sprite's. */
        final long overlay;
        /**
         * Any mix of TINTED, OVERLAY and OVERLAY_TINTED.
         */
        final int flags;

        Face(long sprite, long overlay, int flags) {
            this.sprite = sprite;
            this.overlay = overlay;
            this.flags = flags;
        }
    }

    /** The faces of one block state. */
    static final class Material {
        final Face up, down, side;
        /** Crossed-plane plants only, else null. */
        final Face cross;

        Material(Face up, Face down, Face side, Face cross) {
            this.up = up;
            this.down = down;
            this.side = side;
            this.cross = cross;
        }
    }

    private static final Face BLANK = new Face(0L, 0L, 0);
    /** No sprite: legacy columns and states that cannot be resolved. */
    static final Material NONE = new Material(BLANK, BLANK, BLANK, null);

    /** Animated sprites the cached materials use. */
    static final Set<TextureAtlasSprite> ANIMATED = ConcurrentHashMap.newKeySet();

    /**
     * Starts at 0 and only ever increases, so a mesh with an older tag is stale.
     */
    private static final AtomicInteger GENERATION = new AtomicInteger();
    private static volatile ConcurrentHashMap<BlockState, Material> cache = new ConcurrentHashMap<>();

    private LodMaterials() {}

    /** Drops every cached material; meshes built before are stale from now on. */
    static void invalidate() {
        // A fresh map, so a material a worker is still computing lands in the old one.
        cache = new ConcurrentHashMap<>();
        ANIMATED.clear();
        GENERATION.incrementAndGet();
    }

    static int generation() {
        return GENERATION.get();
    }

    /** The material of a state; {@link #NONE} for null. */
    static Material get(BlockState state) {
        if (state == null) return NONE;
        // Read once, so a concurrent invalidate() cannot split the lookup and the store across two
        // maps.
        ConcurrentHashMap<BlockState, Material> map = cache;
        Material m = map.get(state);
        if (m == null) {
            m = compute(state);
            // The first material stored wins, so threads racing on one state all return the same
            // instance.
            Material raced = map.putIfAbsent(state, m);
            if (raced != null) m = raced;
        }
        return m;
    }

    /** Water surface face. */
    static Face water() {
        // The default state stands for all water.
        return get(Blocks.f_49990_.m_49966_()).up;
    }

    /** Snow cover face. */
    static Face snow() {
        return get(Blocks.f_50127_.m_49966_()).up;
    }

    private static Material compute(BlockState state) {
        // States that m_60795_ accepts get NONE without touching the model manager.
        if (state.m_60795_()) return NONE;
        try {
            BlockModelShaper shaper = Minecraft.m_91087_().m_91289_().m_110907_();
            if (state.m_60799_() != RenderShape.MODEL) {
                // Fluids and entity-rendered blocks: the particle sprite stands for every face;
                // water takes the biome tint.
                boolean water = state.m_60819_().m_205070_(FluidTags.f_13131_);
                Face f = face(shaper.m_110882_(state), water, null, false);
                return new Material(f, f, f, null);
            }
            BakedModel model = shaper.m_110893_(state);
            // Each call gets its own random, so no random is shared between threads.
            RandomSource rand = RandomSource.m_216335_(42L);
            List<BakedQuad> general = quads(model, state, null, rand);
            Face up = face(quads(model, state, Direction.UP, rand));
            Face down = face(quads(model, state, Direction.DOWN, rand));
            Face side = null;
            // The first side with a culled quad stands for all four, tried as north, south, west,
            // east.
            for (Direction d : SIDES) {
                if (side == null) side = face(quads(model, state, d, rand));
            }
            // Without any face culled against a neighbour, a model of diagonal planes is a cross
            // plant (grass, flowers, saplings, seagrass, ...).
            Face cross = up == null && down == null && side == null && !general.isEmpty()
                    && diagonal(general.get(0)) ? face(general) : null;
            // A face with no culled quad takes the first unculled quad, or else the untinted
            // particle sprite.
            Face fallback = !general.isEmpty() ? face(general) : face(shaper.m_110882_(state), false, null, false);
            return new Material(up != null ? up : fallback, down != null ? down : fallback,
                    side != null ? side : fallback, cross);
        } catch (Throwable t) {
            // A broken model must not take the LOD down; the state is drawn without a sprite.
            return NONE;
        }
    }

    private static final Direction[] SIDES = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    private static List<BakedQuad> quads(BakedModel model, BlockState state, Direction side, RandomSource rand) {
        // Reseeded per query, so a state always gets the same variant.
        rand.m_188584_(42L);
        return model.m_213637_(state, side, rand);
    }

    /** The first quad is the base, a second one on the same face its overlay (grass sides). */
    private static Face face(List<BakedQuad> quads) {
        // null marks an empty face, so compute() can swap in its fallback.
        if (quads.isEmpty()) return null;
        BakedQuad base = quads.get(0);
        BakedQuad overlay = quads.size() > 1 ? quads.get(1) : null;
        return face(base.m_173410_(), base.m_111304_(), overlay != null ? overlay.m_173410_() : null,
                overlay != null && overlay.m_111304_());
    }

    private static Face face(TextureAtlasSprite base, boolean tinted, TextureAtlasSprite overlay, boolean overlayTinted) {
        // ANIMATED only grows here; invalidate() clears it together with the cache.
        if (AnimatedSprites.hasAnimation(base)) ANIMATED.add(base);
        if (overlay != null && AnimatedSprites.hasAnimation(overlay)) ANIMATED.add(overlay);
        long sprite = uv(base.m_118409_()) | uv(base.m_118411_()) << 16
                | uv(base.m_118410_()) << 32 | uv(base.m_118412_()) << 48;
        // Only the overlay's origin is kept. Without an overlay the field stays 0 and OVERLAY is
        // not set.
        long over = overlay == null ? 0L : uv(overlay.m_118409_()) | uv(overlay.m_118411_()) << 16;
        int flags = (tinted ? TINTED : 0) | (overlay != null ? OVERLAY : 0) | (overlayTinted ? OVERLAY_TINTED : 0);
        return new Face(sprite, over, flags);
    }

    /** An atlas coordinate 0..1 as a 16-bit fraction. */
    private static long uv(float f) {
        // The clamp keeps every field within 16 bits: 0 maps to 0, 1 to 65535, and 0.5 to
        // round(32767.5) = 32768.
        return Math.round(Math.max(0f, Math.min(1f, f)) * 65535f);
    }

    /** Whether the quad's plane runs diagonally through the block: it spans x, y and z. */
    private static boolean diagonal(BakedQuad quad) {
        int[] v = quad.m_111303_();
        // Four vertices of equal stride, each starting with its x, y, z floats.
        int stride = v.length / 4;
        float x0 = Float.intBitsToFloat(v[0]), y0 = Float.intBitsToFloat(v[1]), z0 = Float.intBitsToFloat(v[2]);
        boolean dx = false, dy = false, dz = false;
        for (int i = 1; i < 4; i++) {
            dx |= Float.intBitsToFloat(v[i * stride]) != x0;
            dy |= Float.intBitsToFloat(v[i * stride + 1]) != y0;
            dz |= Float.intBitsToFloat(v[i * stride + 2]) != z0;
        }
        // An axis-aligned face keeps one coordinate fixed on all four corners, so only a plane
        // that varies in all three counts.
        return dx && dy && dz;
    }
}
