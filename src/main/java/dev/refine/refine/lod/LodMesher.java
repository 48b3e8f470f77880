package dev.refine.refine.lod;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLongArray;

import org.lwjgl.system.MemoryUtil;

/**
 * Meshes a tile of LOD columns: greedy top quads for ground and canopy, contour walls wherever a
 * neighbouring column is lower, skirts along open edges, translucent water surfaces and crossed
 * plant billboards.
 *
 * <p>Water is a translucent surface set just below the water height. Emits 28-byte vertices.
 */
final class LodMesher {
    static final int VERTEX_SIZE = 28;
    /** Cells per tile side. */
    private static final int N = 32;
    private static final int SIZE = N * N;
    /** The six face groups. */
    static final int FACE_UP = 0, FACE_DOWN = 1, FACE_NORTH = 2, FACE_SOUTH = 3, FACE_WEST = 4, FACE_EAST = 5;
    /** Plant billboards: two diagonal quads per plant cell, kept apart from the six faces. */
    static final int FACE_CROSS_A = 6, FACE_CROSS_B = 7;
    /** Flag bits above the face index and material flags: water, top AO, wall AO, cutout. */
    static final int F_WATER = 1 << 9, F_AO_TOP = 1 << 10, F_AO_WALL = 1 << 11, F_CUTOUT = 1 << 12;
    /** Sky light of ground tops under a canopy. */
    static final int SKY_UNDER_CANOPY = 13;
    /** Highest level that draws plant billboards unless the dev override is set. */
    static final int MAX_PLANT_LEVEL = 1;
    /** Highest level that computes neighbour ambient occlusion. */
    static final int MAX_AO_LEVEL = 2;
    /** Sky light of water surfaces. */
    static final int WATER_SURFACE_SKY = 14;

    static int plantLevel() {
        int override = LodSystem.devPlantLevel;
        return override >= 0 ? override : MAX_PLANT_LEVEL;
    }
    private static final boolean SHOW_SOURCE = Boolean.getBoolean("refine.dev.lodSource");
    /** Sun direction for slope shading. */
    static final float SUN_X = 0.30f, SUN_Y = 0.861f, SUN_Z = 0.41f;
    /** Lowest slope shade. */
    static final float SHADE_FLOOR = 0.78f;
    /** Darkening next to a higher neighbour. */
    static final float CONTACT_SHADE = 0.06f;
    static final int SHADE_QUANT = 4;
    private static final int SHADE_OFF = 0;
    /** Lowest level whose top tints are median-filtered. */
    private static final int TINT_BLEND_LEVEL = 2;

    /** Emitted quad counts by level (0-8), then K_TOP/K_WALL/K_SKIRT/K_CROWN/K_PLANT/K_WATER. */
    static final AtomicLongArray BUILT = new AtomicLongArray(9 * 6);
    static final int K_TOP = 0, K_WALL = 1, K_SKIRT = 2, K_CROWN = 3, K_PLANT = 4, K_WATER = 5;

    static String builtStats() {
        StringBuilder b = new StringBuilder();
        for (int l = 0; l < 9; l++) {
            long sum = 0;
            for (int k = 0; k < 6; k++) sum += BUILT.get(l * 6 + k);
            if (sum == 0) continue;
            b.append(" L").append(l).append('=');
            for (int k = 0; k < 6; k++)
                b.append(k > 0 ? "/" : "").append(BUILT.get(l * 6 + k) / 1_000L).append('k');
        }
        return b.toString();
    }

    /** Per-thread reusable build buffers. */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);
    static final int FACES = 6;

    /** One rebuild's geometry, copied out of the reusable scratch as vertices grouped by face
     * ({@code faceStart} ranges into 28-byte vertices) plus trailing plant quads and packed
     * translucent water. */
    static final class Mesh {
        final ByteBuffer vertices, water;
        final int vertexCount, waterCount, plantStart;
        final int[] faceStart;
        /** Block-Y span the mesh occupies. */
        final int minY, maxY;

        Mesh(ByteBuffer vertices, int vertexCount, int[] faceStart, ByteBuffer water, int waterCount,
             int minY, int maxY) {
            this.vertices = vertices; this.vertexCount = vertexCount; this.faceStart = faceStart;
            this.plantStart = faceStart[FACES]; this.water = water; this.waterCount = waterCount;
            this.minY = minY; this.maxY = maxY;
        }

        void free() {
            if (vertices != null) MemoryUtil.memFree(vertices);
            if (water != null) MemoryUtil.memFree(water);
        }
    }

    /** A growable vertex buffer that tracks the Y range written to it. */
    private static final class Out {
        ByteBuffer buf = MemoryUtil.memAlloc(256 * 1024);
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;

        void reset() {
            buf.clear(); minY = Integer.MAX_VALUE; maxY = Integer.MIN_VALUE;
        }

        /** Grow ahead of an emit so the put path never sees a full buffer. Growth at least doubles
         * the capacity. */
        void ensure(int bytes) {
            // Callers reserve room for a whole quad or cross before writing vertices, so the
            // vertex puts never overflow.
            if (buf.remaining() >= bytes) return;
            // Growth takes double the capacity, or enough for the current bytes plus the request
            // if that is larger.
            ByteBuffer bigger = MemoryUtil.memAlloc(Math.max(buf.capacity() * 2, buf.position() + bytes));
            buf.flip();
            // flip() limits the copy to the written bytes. After the put, the new buffer's
            // position already marks the end of the data.
            bigger.put(buf);
            MemoryUtil.memFree(buf);
            buf = bigger;
        }

        /** Right-sized copy of the filled bytes, or null when nothing was written. */
        ByteBuffer copy() {
            // Returns null for an empty buffer; Mesh.free() and callers must accept a null water
            // buffer.
            if (buf.position() == 0) return null;
            int bytes = buf.position();
            ByteBuffer out = MemoryUtil.memAlloc(bytes);
            MemoryUtil.memCopy(MemoryUtil.memAddress(buf, 0), MemoryUtil.memAddress(out), bytes);
            return out;
        }

        int vertices() {
            return buf.position() / VERTEX_SIZE;
        }
    }

    private static final int[] NO_FACES = new int[FACES + 1];

    private static final class Scratch {
        final Out[] faces = new Out[FACES];
        final Out plants = new Out();
        final Out water = new Out();
        final Cell[] cells = new Cell[SIZE];
        final boolean[] used = new boolean[SIZE];
        final ArrayList<Piece> open = new ArrayList<>(), next = new ArrayList<>(), pieces = new ArrayList<>();
        final ArrayList<Piece> pool = new ArrayList<>();
        int pooled;
        /** Quads emitted by kind (LodMesher.K_*), folded into {@link #BUILT} once per build. */
        final int[] counts = new int[6];
        /** K_* of the ground pieces being built, set by exposed(). */
        int kind;
        /** Mesh level for the active wall pass. */
        int level;
        /** Water/ground and topmost canopy heights for surface shading. */
        final int[] surface = new int[SIZE], canopySurface = new int[SIZE];
        final int[] tintOut = new int[SIZE];
        final int[] tintSamples = new int[9], tintScratch = new int[9];
        /** Band cut heights for one wall edge, read only during that edge's pass. */
        final int[] cuts = new int[4];

        Scratch() {
            for (int i = 0; i < SIZE; i++) cells[i] = new Cell();
            for (int i = 0; i < FACES; i++) faces[i] = new Out();
        }

        /** A pooled wall piece, reused across builds. */
        Piece piece() {
            // Pieces are reused across builds by resetting pooled at the start of each build.
            // Every field is overwritten in band() and crown() before use.
            if (pooled < pool.size()) return pool.get(pooled++);
            Piece p = new Piece();
            pool.add(p);
            pooled++;
            return p;
        }
    }

    private static final class Cell {
        boolean known, solid, legacy;
        /** Ground height, water surface, canopy bottom and top (0 when absent). */
        int h, water, cb, ct;
        int tint, canopyTint, waterTint, plantTint, light;
        /** Source materials of the column. */
        LodMaterials.Material top, under, deep, canopy, plant;
        /** Depth of the under material below the top. */
        int underDepth;
        /** Height of the plant billboard. */
        int plantHeight;
        /** Terrain shade bytes, and the sky reduction from a plant that is not drawn. */
        int shade, canopyShade, plantShade;
        LodMaterials.Material post;
        /** Dev-only darkening of cells from one sample source. */
        int devShade;
        int postHeight;
        boolean snow, groundTopVisible;
        /** 8-neighbour ground AO bits: N S W E, then NW NE SW SE. */
        int aoGround, aoCanopy;
        /** Top faces resolved from the column's {@link LodMaterials.Material}s. */
        long topSprite, topOverlay, canopySprite, canopyOverlay;
        int topFlags, canopyFlags;
        /** Resolved top tints and lights, cached for emitting and merging. */
        int topTint, canopyTopTint, topLight, canopyTopLight;

        /** Whether the column fills block {@code y}. */
        boolean occupies(int y) {
            // Canopy blocks count from cb inclusive to ct exclusive; the ground fills y < h.
            return solid && (y < h || ct > 0 && y >= cb && y < ct);
        }
    }

    /** One wall quad in a run along a grid line; equal pieces in neighbouring cells merge. */
    private static final class Piece {
        int face, y0, y1, flags, tint, light, lightBottom, aoBottom, kind, shade, shadeBottom;
        long sprite, overlay;
        int start, end;

        /**
         * start, end and kind are left out on purpose: start and end are run bounds, not
         * appearance.
         */
        boolean same(Piece o) {
            return face == o.face && y0 == o.y0 && y1 == o.y1 && flags == o.flags && tint == o.tint
                    && light == o.light && lightBottom == o.lightBottom
                    && sprite == o.sprite && overlay == o.overlay && aoBottom == o.aoBottom
                    && shade == o.shade && shadeBottom == o.shadeBottom;
        }
    }

    interface Materials {
        LodMaterials.Material get(int state);

        LodMaterials.Face water();

        LodMaterials.Face snow();
    }

    private LodMesher() { }

    /** Frees the calling thread's scratch buffers. */
    static void releaseScratch() {
        // After this call, the next SCRATCH.get() on this thread allocates fresh buffers.
        Scratch s = SCRATCH.get();
        for (Out o : s.faces) MemoryUtil.memFree(o.buf);
        MemoryUtil.memFree(s.plants.buf);
        MemoryUtil.memFree(s.water.buf);
        SCRATCH.remove();
    }

    static Mesh build(long[] d, int level, int floorY, Materials materials) {
        Scratch sc = SCRATCH.get();
        // One cell spans 2^level blocks horizontally.
        int s = 1 << level, skirt = Math.max(12, 3 * s);
        Out[] faces = sc.faces;
        Out plants = sc.plants, water = sc.water;
        for (Out o : faces) o.reset();
        plants.reset();
        water.reset();
        sc.pooled = 0;

        boolean any = false;
        LodSample.Column col = new LodSample.Column();
        for (int i = 0; i < SIZE; i++) {
            Cell c = sc.cells[i];
            col.read(d, i);
            c.known = col.src != LodSample.SRC_NONE;
            c.solid = c.known && !col.isVoid;
            if (c.solid) {
                any = true;
                c.legacy = col.legacy;
                c.h = col.height;
                c.tint = col.tint;
                // The sky nibble is set to 15 here; the block light from the sample fills the low
                // nibble.
                c.light = 0xF0 | col.blockLight;
                c.devShade = SHOW_SOURCE && col.src == LodSample.SRC_GEN ? 8 : 0;
                c.underDepth = col.underDepth;
                c.snow = col.snow;
                if (c.legacy) {
                    // Legacy columns have no materials: every face uses NONE.
                    c.deep = c.under = c.top = LodMaterials.NONE;
                    c.plant = null;
                    c.canopy = null;
                    c.post = null;
                    c.plantShade = 0;
                    c.water = 0;
                    c.cb = c.ct = 0;
                } else {
                    c.top = materials.get(col.top);
                    c.under = col.under != 0 ? materials.get(col.under) : c.top;
                    c.deep = col.deep != 0 ? materials.get(col.deep) : c.under;

                    c.water = col.waterDepth > 0 ? col.height + col.waterDepth : 0;
                    c.waterTint = waterTint(col.waterTint, col.waterDepth);

                    if (col.canopy != 0) {
                        c.canopy = materials.get(col.canopy);
                        c.ct = col.height + col.canopyTop;
                        // The canopy bottom never goes below the ground.
                        int rawCb = Math.max(col.height, c.ct - col.canopyThick);
                        // Level 2 lowers the canopy bottom to at most one block above the ground;
                        // coarser levels rest it on the ground.
                        c.cb = level <= 1 ? rawCb
                                : level == 2 ? Math.min(rawCb, col.height + 1) : col.height;
                        c.canopyTint = col.canopyTint;
                    } else {
                        c.canopy = null;
                        c.cb = c.ct = 0;
                    }

                    c.plant = null;
                    c.post = null;
                    c.plantShade = 0;
                    // A non-cross plant under a canopy becomes a trunk post at levels 0-1.
                    if (col.plant != 0 && c.ct > 0 && level <= 1) {
                        LodMaterials.Material p = materials.get(col.plant);
                        if (p.cross == null) {
                            c.post = p;
                            // The post is 1 to (canopy bottom minus ground) blocks tall, so it
                            // stops at the canopy underside.
                            c.postHeight = Math.max(1, Math.min(col.plantHeight, c.cb - c.h));
                        }
                    }
                    // Billboards need open air above the ground: either no canopy, or a canopy
                    // that floats above it.
                    if (col.plant != 0 && c.post == null && (c.ct == 0 || c.cb > c.h)) {
                        LodMaterials.Material p = materials.get(col.plant);
                        if (p.cross != null && level <= plantLevel()) {
                            c.plant = p;
                            c.plantTint = col.plantTint;
                            c.plantHeight = Math.max(1, col.plantHeight);
                        } else if (p.cross != null) {
                            // Plants not drawn at this level only darken the ground top, more
                            // for tall plants under water.
                            c.plantShade = col.waterDepth > 0 ? Math.min(SHADE_QUANT, 1 + col.plantHeight / 3) : 1;
                        }
                    }
                }
                // A canopy resting on the ground hides the ground top, so only its canopy top is
                // meshed.
                c.groundTopVisible = c.ct == 0 || c.cb > c.h;
            }
        }
        // This early return skips the per-build count fold, which is harmless because no counts
        // were added.
        if (!any) return new Mesh(null, 0, NO_FACES, null, 0, 0, 0);
        // Faces must be cached before blendTints, which compares sprites and flags. Tints are
        // cached after it so merged tops see the blended values.
        for (int i = 0; i < SIZE; i++) cacheFaces(sc.cells[i], materials);
        if (level >= TINT_BLEND_LEVEL) blendTints(sc);
        for (int i = 0; i < SIZE; i++) cacheTints(sc.cells[i]);
        shadeCells(sc, s);

        // Neighbour AO only at the finer levels.
        boolean occlusion = level <= MAX_AO_LEVEL;
        for (int j = 0; j < N; j++)
            for (int i = 0; i < N; i++) {
                Cell c = sc.cells[j * N + i];
                if (c.solid) {
                    c.aoGround = occlusion ? ao(sc, i, j, c.h) : 0;
                    c.aoCanopy = occlusion && c.ct > 0 ? ao(sc, i, j, c.ct) : 0;
                }
            }

        // Ground and canopy tops share the FACE_UP buffer. tops() clears the used grid on each
        // call, so the two layers merge independently.
        tops(sc, faces[FACE_UP], s, false);
        tops(sc, faces[FACE_UP], s, true);
        waterTops(sc, water, s, materials);

        // Canopy undersides and trunk posts.
        for (int j = 0; j < N; j++)
            for (int i = 0; i < N; i++) {
                Cell c = sc.cells[j * N + i];
                if (!c.solid) continue;
                int x0 = i * s, z0 = j * s, x1 = x0 + s, z1 = z0 + s;
                if (c.ct > 0 && c.cb > c.h) {
                    LodMaterials.Face f = c.canopy.down;
                    // The canopy underside gets sky 12. Bits 4-7 hold sky light and bits 0-3 block
                    // light.
                    int under = Math.max(0, 12 - c.devShade) << 4 | (c.light & 0xF);
                    horizontal(faces[FACE_DOWN], FACE_DOWN, x0, z0, x1, z1, c.cb * 8,
                            f.sprite, f.overlay, f.flags, (f.flags & LodMaterials.TINTED) != 0 ? c.canopyTint : 0xFFFFFF,
                            under, 0, c.canopyShade);
                    sc.counts[K_CROWN]++;
                }
                if (c.post != null) {
                    LodMaterials.Face f = c.post.side;
                    int light = Math.max(0, 13 - c.devShade) << 4 | (c.light & 0xF);
                    // Post coordinates are one block wide at the cell corner, not s wide, so at
                    // level 1 a post covers one of the four blocks.
                    post(faces, x0, z0, c.h * 8, (c.h + c.postHeight) * 8, f, light);
                    sc.counts[K_CROWN] += 4;
                }
            }

        // There are N + 1 lines per axis, so the outer tile edges also get walls or skirts.
        for (int i = 0; i <= N; i++) wallLine(sc, faces, s, skirt, floorY, true, i, level);
        for (int j = 0; j <= N; j++) wallLine(sc, faces, s, skirt, floorY, false, j, level);

        // Crossed plant billboards, kept in their own vertex range after the faces.
        for (int j = 0; j < N; j++)
            for (int i = 0; i < N; i++) {
                Cell c = sc.cells[j * N + i];
                if (c.solid && c.plant != null) {
                    int x0 = i * s, z0 = j * s, x1 = x0 + s, z1 = z0 + s;
                    // A dry plant is capped at 2 blocks. Under water it is capped at the water
                    // depth.
                    int height = Math.min(c.plantHeight, c.water > 0 ? c.water - c.h : 2);
                    int sky = c.water > 0 ? Math.max(0, 15 - (c.water - c.h)) : 15;
                    // Billboard tops are lit one level darker than the light depth would give. For
                    // example, 6 blocks of water over a 2-block plant gives bottom sky 9 and top
                    // sky 10.
                    int skyTop = c.water > 0 ? Math.max(0, 15 - (c.water - c.h - height) - 1) : 15;
                    int light = Math.max(0, sky - c.devShade) << 4 | (c.light & 0xF);
                    int lightTop = Math.max(0, skyTop - c.devShade) << 4 | (c.light & 0xF);
                    LodMaterials.Face f = c.plant.cross;
                    int y0 = c.h * 8, y1 = y0 + height * 8;
                    cross(plants, x0, z0, x1, z1, y0, y1, f, c.plantTint, light, lightTop);
                    sc.counts[K_PLANT] += 2;
                }
            }
        // Fold this build's counts into BUILT and clear them.
        for (int k = 0; k < FACES; k++) {
            // Levels above 8 are counted under row 8 because BUILT holds nine rows of six kinds.
            // Looping to FACES works only because FACES equals the six K_* kinds.
            if (sc.counts[k] != 0) BUILT.addAndGet(Math.min(8, level) * 6 + k, sc.counts[k]);
            sc.counts[k] = 0;
        }

        int minY = Math.min(plants.minY, water.minY);
        int maxY = Math.max(plants.maxY, water.maxY);
        int[] faceStart = new int[FACES + 1];
        int total = 0;
        for (int f = 0; f < FACES; f++) {
            faceStart[f] = total;
            total += faces[f].vertices();
            minY = Math.min(minY, faces[f].minY);
            maxY = Math.max(maxY, faces[f].maxY);
        }
        faceStart[FACES] = total;
        total += plants.vertices();
        // minY stays MAX_VALUE only when no Out received a vertex, so an all-empty build returns
        // the shared empty mesh.
        if (minY == Integer.MAX_VALUE) return new Mesh(null, 0, NO_FACES, null, 0, 0, 0);

        ByteBuffer solid = null;
        if (total > 0) {
            solid = MemoryUtil.memAlloc(total * VERTEX_SIZE);
            long dst = MemoryUtil.memAddress(solid);
            // Faces are copied in order, then plants, matching faceStart. Plants therefore start
            // at faceStart[FACES].
            for (int f = 0; f <= FACES; f++) {
                Out o = f < FACES ? faces[f] : plants;
                int bytes = o.buf.position();
                if (bytes != 0) {
                    MemoryUtil.memCopy(MemoryUtil.memAddress(o.buf, 0), dst, bytes);
                    dst += bytes;
                }
            }
        }
        // Cull bounds in whole blocks (floor/ceil so the rounding only ever grows the cull box).
        return new Mesh(solid, total, faceStart, water.copy(), water.vertices(),
                Math.floorDiv(minY, 8), Math.floorDiv(maxY + 7, 8));
    }

    /** 8-neighbour occlusion of a surface at {@code y}. */
    private static int ao(Scratch sc, int i, int j, int y) {
        int m = 0;
        if (occ(sc, i, j - 1, y)) m |= 1;
        if (occ(sc, i, j + 1, y)) m |= 2;
        if (occ(sc, i - 1, j, y)) m |= 4;
        if (occ(sc, i + 1, j, y)) m |= 8;
        if (occ(sc, i - 1, j - 1, y)) m |= 1 << 4;
        if (occ(sc, i + 1, j - 1, y)) m |= 1 << 5;
        if (occ(sc, i - 1, j + 1, y)) m |= 1 << 6;
        if (occ(sc, i + 1, j + 1, y)) m |= 1 << 7;
        return m;
    }

    /** Cells outside the tile never occlude. */
    private static boolean occ(Scratch sc, int i, int j, int y) {
        // (i | j) < 0 is true when either index is negative.
        if ((i | j) < 0 || i >= N || j >= N) return false;
        return sc.cells[j * N + i].occupies(y);
    }

    /**
     * Greedy meshing of ground or canopy tops: grow each quad right, then down. Cells with AO stay
     * single quads.
     */
    private static void tops(Scratch sc, Out out, int s, boolean canopy) {
        boolean[] used = sc.used;
        Arrays.fill(used, false);
        for (int j = 0; j < N; j++) {
            for (int i = 0; i < N; i++) {
                int idx = j * N + i;
                if (used[idx] || !hasTop(sc.cells[idx], canopy)) continue;
                Cell c = sc.cells[idx];
                int w = 1, hgt = 1;
                // A cell with any AO bits is emitted as a 1×1 quad, because the AO mask is per
                // quad. mergeable() also refuses AO neighbours.
                if (topAo(c, canopy) == 0) {
                    while (i + w < N && !used[idx + w] && mergeable(c, sc.cells[idx + w], canopy)) w++;
                    scan:
                    while (j + hgt < N) {
                        int row = (j + hgt) * N + i;
                        for (int k = 0; k < w; k++)
                            if (used[row + k] || !mergeable(c, sc.cells[row + k], canopy)) break scan;
                        hgt++;
                    }
                }
                for (int jj = 0; jj < hgt; jj++)
                    for (int k = 0; k < w; k++) used[(j + jj) * N + i + k] = true;
                int y8 = (canopy ? c.ct : c.h) * 8;
                int ao = topAo(c, canopy);
                sc.counts[canopy ? K_CROWN : K_TOP]++;
                horizontal(out, FACE_UP, i * s, j * s, (i + w) * s, (j + hgt) * s, y8,
                        canopy ? c.canopySprite : c.topSprite, canopy ? c.canopyOverlay : c.topOverlay,
                        canopy ? c.canopyFlags : c.topFlags, canopy ? c.canopyTopTint : c.topTint,
                        canopy ? c.canopyTopLight : c.topLight,
                        ao != 0 ? F_AO_TOP | ao << 16 : 0, canopy ? c.canopyShade : c.shade);
            }
        }
    }

    private static boolean hasTop(Cell c, boolean canopy) {
        return c.solid && (canopy ? c.ct > 0 : c.groundTopVisible);
    }

    private static int topAo(Cell c, boolean canopy) {
        return canopy ? c.aoCanopy : c.aoGround;
    }

    /** Top face of the ground or canopy; snow covers the uppermost layer. */
    private static LodMaterials.Face topFace(Cell c, boolean canopy, Materials materials) {
        if (canopy) return c.snow ? materials.snow() : c.canopy.up;
        if (c.legacy) return LodMaterials.NONE.up;
        return c.snow && c.ct == 0 ? materials.snow() : c.top.up;
    }

    private static void cacheFaces(Cell c, Materials materials) {
        if (!c.solid) return;
        LodMaterials.Face f = topFace(c, false, materials);
        c.topSprite = f.sprite;
        c.topOverlay = f.overlay;
        c.topFlags = f.flags;
        if (c.canopy == null) return;
        f = topFace(c, true, materials);
        c.canopySprite = f.sprite;
        c.canopyOverlay = f.overlay;
        c.canopyFlags = f.flags;
    }

    private static void cacheTints(Cell c) {
        if (!c.solid) return;
        // Legacy tops always keep the sampled tint. Other tops are tinted only when face flag bit
        // 0 is set.
        c.topTint = c.legacy || (c.topFlags & LodMaterials.TINTED) != 0 ? c.tint : 0xFFFFFF;
        if (c.canopy != null) c.canopyTopTint = c.legacy || (c.canopyFlags & LodMaterials.TINTED) != 0 ? c.canopyTint : 0xFFFFFF;
        c.topLight = topLight(c, false);
        c.canopyTopLight = topLight(c, true);
    }

    /**
     * A 3×3 median of the tints of neighbouring tops. It samples only tints of the exact same
     * tinted sprite.
     */
    private static void blendTints(Scratch sc) {
        int[] out = sc.tintOut, samples = sc.tintSamples;
        for (int pass = 0; pass < 2; pass++) {
            boolean canopy = pass == 1;
            for (int j = 0; j < N; j++)
                for (int i = 0; i < N; i++) {
                    int idx = j * N + i;
                    Cell c = sc.cells[idx];
                    out[idx] = canopy ? c.canopyTint : c.tint;
                    long sprite = canopy ? c.canopySprite : c.topSprite;
                    int flags = canopy ? c.canopyFlags : c.topFlags;
                    // Untinted or hidden tops keep their own tint; out[idx] was already set above.
                    if (!hasTop(c, canopy) || (flags & LodMaterials.TINTED) == 0) continue;
                    int n = 0;
                    for (int dz = -1; dz <= 1; dz++)
                        for (int dx = -1; dx <= 1; dx++) {
                            int x = i + dx, z = j + dz;
                            if (x < 0 || z < 0 || x >= N || z >= N) continue;
                            Cell o = sc.cells[z * N + x];
                            long os = canopy ? o.canopySprite : o.topSprite;
                            int of = canopy ? o.canopyFlags : o.topFlags;
                            // The centre cell is one of the samples, so n counts itself, and the
                            // median includes its own tint.
                            if (hasTop(o, canopy) && os == sprite && (of & LodMaterials.TINTED) != 0)
                                samples[n++] = canopy ? o.canopyTint : o.tint;
                        }
                    // With only itself sampled there is nothing to blend.
                    if (n > 1) out[idx] = medianTint(samples, n, sc.tintScratch);
                }
            for (int i = 0; i < SIZE; i++) {
                Cell c = sc.cells[i];
                if (!c.solid) continue;
                if (canopy) c.canopyTint = out[i];
                else c.tint = out[i];
            }
        }
    }

    private static int medianTint(int[] values, int n, int[] scratch) {
        int r = medianChannel(values, n, 16, scratch);
        int g = medianChannel(values, n, 8, scratch);
        int b = medianChannel(values, n, 0, scratch);
        return r << 16 | g << 8 | b;
    }

    private static int medianChannel(int[] values, int n, int shift, int[] scratch) {
        // Each RGB channel is median-filtered separately, so the result can mix channels from
        // different neighbours.
        for (int k = 0; k < n; k++) scratch[k] = values[k] >> shift & 0xFF;
        for (int k = 1; k < n; k++) {
            int v = scratch[k], m = k - 1;
            while (m >= 0 && scratch[m] > v) { scratch[m + 1] = scratch[m]; m--; }
            scratch[m + 1] = v;
        }
        // For even n this takes the upper middle value. For example, n = 4 picks index 2.
        return scratch[n >> 1];
    }

    /** Sky light of a top: ground tops dim under water, under a canopy and by undrawn plants; the
     * dev shade applies to both layers. */
    private static int topLight(Cell c, boolean canopy) {
        int sky = 15;
        if (!canopy) {
            // Sky drops by one per block of water depth. For example, 5 blocks of water gives sky
            // 10.
            if (c.water > 0) sky = Math.max(0, 15 - (c.water - c.h));
            else if (c.ct > 0) sky = SKY_UNDER_CANOPY;
            sky = Math.max(0, sky - c.plantShade);
        }
        sky = Math.max(0, sky - c.devShade);
        return sky << 4 | (c.light & 0xF);
    }

    /** Whether b's top can join the quad started at a: same height, no AO and equal top inputs. */
    private static boolean mergeable(Cell a, Cell b, boolean canopy) {
        if (!hasTop(b, canopy) || topAo(b, canopy) != 0) return false;
        // The legacy state must also match, since legacy and material tops can otherwise resolve
        // to equal inputs.
        return (canopy ? a.ct == b.ct : a.h == b.h) && a.legacy == b.legacy && (canopy
                ? a.canopySprite == b.canopySprite && a.canopyFlags == b.canopyFlags
                    && a.canopyOverlay == b.canopyOverlay && a.canopyTopTint == b.canopyTopTint
                    && a.canopyTopLight == b.canopyTopLight && a.canopyShade == b.canopyShade
                : a.topSprite == b.topSprite && a.topFlags == b.topFlags
                    && a.topOverlay == b.topOverlay && a.topTint == b.topTint && a.topLight == b.topLight
                    && a.shade == b.shade);
    }

    /**
     * Per-cell shade from the slope of the visible surface toward the sun, darkened next to higher
     * neighbours. Water uses its surface; canopy shade uses the canopy top.
     */
    private static void shadeCells(Scratch sc, int s) {
        int[] h = sc.surface, ch = sc.canopySurface;
        for (int k = 0; k < SIZE; k++) {
            Cell c = sc.cells[k];
            // MIN_VALUE marks non-solid cells so the gradient and contact checks skip them.
            h[k] = c.solid ? (c.water > 0 ? c.water : c.h) : Integer.MIN_VALUE;
            ch[k] = c.solid ? (c.ct > 0 ? c.ct : c.water > 0 ? c.water : c.h) : Integer.MIN_VALUE;
        }
        for (int j = 0; j < N; j++)
            for (int i = 0; i < N; i++) {
                Cell c = sc.cells[j * N + i];
                c.shade = c.solid ? shadeCell(h, i, j, s) : 0;
                // Cells without a canopy reuse the ground shade, so canopy pieces always read a
                // defined value.
                c.canopyShade = c.solid && c.ct > 0 ? shadeCell(ch, i, j, s) : c.shade;
            }
    }

    private static int shadeCell(int[] h, int i, int j, int s) {
        int self = h[j * N + i];
        int w = i > 0 ? h[j * N + i - 1] : Integer.MIN_VALUE;
        int e = i < N - 1 ? h[j * N + i + 1] : Integer.MIN_VALUE;
        int n = j > 0 ? h[(j - 1) * N + i] : Integer.MIN_VALUE;
        int s2 = j < N - 1 ? h[(j + 1) * N + i] : Integer.MIN_VALUE;
        float gx = gradient(e, w, self, s), gz = gradient(s2, n, self, s);
        // The surface normal is (-gx, 1, -gz), normalised; ndl is its dot product with the sun
        // direction.
        float inv = 1f / (float) Math.sqrt(gx * gx + 1f + gz * gz);
        float ndl = (-gx * SUN_X + SUN_Y - gz * SUN_Z) * inv;
        // The shade is scaled so flat ground gives 1.0 (ndl equals SUN_Y on flat ground), and full
        // shadow gives SHADE_FLOOR.
        float sun = SHADE_FLOOR + (1f - SHADE_FLOOR) * Math.max(0f, Math.min(1f, ndl / SUN_Y));
        int rise = 0;
        for (int dz = -1; dz <= 1; dz++)
            for (int dx = -1; dx <= 1; dx++) {
                int x = i + dx, z = j + dz;
                if ((dx | dz) == 0 || x < 0 || z < 0 || x >= N || z >= N) continue;
                int v = h[z * N + x];
                if (v != Integer.MIN_VALUE && v > self) rise = Math.max(rise, v - self);
            }
        // A neighbour two cells' width higher gives the full 6% contact darkening. For example, s
        // = 1 with a rise of 2 gives 0.94.
        float contact = 1f - CONTACT_SHADE * Math.min(1f, rise / (2f * s));
        return shadeByte(sun * contact);
    }

    private static float gradient(int positive, int negative, int self, int s) {
        if (positive != Integer.MIN_VALUE && negative != Integer.MIN_VALUE)
            return (positive - negative) * (0.5f / s);
        if (positive != Integer.MIN_VALUE) return (positive - self) / (float) s;
        if (negative != Integer.MIN_VALUE) return (self - negative) / (float) s;
        return 0f;
    }

    static int shadeByte(float shade) {
        // The shade is clamped to [0.7, 1] and quantised to steps of 4. For example, 0.94 gives
        // step round(15.3 / 4) = 4, so the byte is 255 - 16 = 239. The result is never below 195.
        int step = Math.round((1f - Math.max(0.7f, Math.min(1f, shade))) * 255f / SHADE_QUANT);
        return 255 - Math.min(15, step) * SHADE_QUANT;
    }

    private static void waterTops(Scratch sc, Out out, int s, Materials materials) {
        boolean[] used = sc.used;
        Arrays.fill(used, false);
        LodMaterials.Face f = materials.water();
        for (int j = 0; j < N; j++)
            for (int i = 0; i < N; i++) {
                int idx = j * N + i;
                Cell c = sc.cells[idx];
                if (used[idx] || !c.solid || c.water <= 0) continue;
                int w = 1, hgt = 1;
                while (i + w < N && !used[idx + w] && sameWater(c, sc.cells[idx + w])) w++;
                scan:
                while (j + hgt < N) {
                    int row = (j + hgt) * N + i;
                    for (int k = 0; k < w; k++)
                        if (used[row + k] || !sameWater(c, sc.cells[row + k])) break scan;
                    hgt++;
                }
                for (int jj = 0; jj < hgt; jj++)
                    for (int k = 0; k < w; k++) used[(j + jj) * N + i + k] = true;
                sc.counts[K_WATER]++;
                int waterLight = Math.max(0, WATER_SURFACE_SKY - c.devShade) << 4 | (c.light & 0xF);
                // Water sits one eighth-block below its surface height (fixed-point y = water * 8
                // - 1). For example, water at block 64 emits y8 = 511.
                horizontal(out, FACE_UP, i * s, j * s, (i + w) * s, (j + hgt) * s, c.water * 8 - 1,
                        f.sprite, f.overlay, f.flags, c.waterTint, waterLight, F_WATER, 0);
            }
    }

    /** Darkens the water tint mildly in depth bands of eight blocks, up to three bands. */
    static int waterTint(int rgb, int depth) {
        // Each 8 blocks of depth adds one band, capped at 3. For example, depth 20 gives band 2
        // and scale 1 - 0.08 * 2/3 ≈ 0.947.
        int band = Math.min(3, Math.max(0, depth) >> 3);
        return LodSample.scale(rgb, 1f - 0.08f * (band / 3f));
    }

    private static boolean sameWater(Cell a, Cell b) {
        return b.solid && b.water == a.water && b.waterTint == a.waterTint
                && (b.light & 0xF) == (a.light & 0xF) && b.devShade == a.devShade;
    }

    /**
     * Walls along one grid line. Pieces from the cells on both sides merge into runs along the line;
     * a run is emitted as one quad once the next cell no longer continues it.
     */
    private static void wallLine(Scratch sc, Out[] faces, int s, int skirt, int floorY,
                                 boolean alongZ, int line, int level) {
        sc.level = level;
        ArrayList<Piece> open = sc.open, next = sc.next, pieces = sc.pieces;
        open.clear();
        // k runs to N, one step past the last cell.
        for (int k = 0; k <= N; k++) {
            pieces.clear();
            if (k < N) {
                // The extra step at k == N reads no cells and closes every open run.
                Cell a = cellAt(sc, alongZ ? line - 1 : k, alongZ ? k : line - 1);
                Cell b = cellAt(sc, alongZ ? line : k, alongZ ? k : line);
                // a faces +x or +z (east or south) toward b, and b faces back toward a, so one
                // line covers both sides.
                if (a != null && a.solid)
                    exposed(sc, pieces, a, b, alongZ ? FACE_EAST : FACE_SOUTH, skirt, floorY, k);
                if (b != null && b.solid)
                    exposed(sc, pieces, b, a, alongZ ? FACE_WEST : FACE_NORTH, skirt, floorY, k);
            }
            next.clear();
            for (Piece p : pieces) {
                Piece run = null;
                for (Piece o : open)
                    if (o.end == k && o.same(p)) {
                        run = o;
                        break;
                    }
                if (run != null) {
                    run.end = k + 1;
                    next.add(run);
                } else {
                    p.start = k;
                    p.end = k + 1;
                    next.add(p);
                }
            }
            // Runs that were not continued this step are emitted now.
            for (Piece o : open)
                if (!next.contains(o)) { emitWall(faces[o.face], o, line * s, s, alongZ); sc.counts[o.kind]++; }
            open.clear();
            open.addAll(next);
        }
        for (Piece o : open) { emitWall(faces[o.face], o, line * s, s, alongZ); sc.counts[o.kind]++; }
    }

    private static Cell cellAt(Scratch sc, int i, int j) {
        return (i | j) < 0 || i >= N || j >= N ? null : sc.cells[j * N + i];
    }

    /**
     * Wall pieces for column a facing b: ground bands down to b's ground (or to the skirt floor when
     * b is not solid), then the canopy band.
     */
    private static void exposed(Scratch sc, ArrayList<Piece> pieces, Cell a, Cell b,
                                int face, int skirt, int floorY, int k) {
        boolean open = b == null || !b.solid;
        // A known void neighbour drops the wall to the floor; an unknown one gets a skirt.
        boolean bKnownVoid = b != null && b.known && !b.solid;
        // Walls beside unknown data drop a skirt at least skirt blocks below the top, and lower if
        // floorY is lower.
        int groundBottom = open ? (bKnownVoid ? floorY : Math.min(a.h - skirt, floorY)) : b.h;
        sc.kind = open ? K_SKIRT : K_WALL;

        // Ground walls skip the span hidden behind b's canopy.
        if (a.h > groundBottom) {
            // b's canopy overlaps this wall span, so the hidden middle part is cut out and the
            // parts below and above it stay.
            if (!open && b.ct > 0 && b.cb < a.h && b.ct > groundBottom) {
                if (b.cb > groundBottom) groundBands(sc, pieces, a, b, face, groundBottom, Math.min(a.h, b.cb), k, true);
                if (b.ct < a.h) groundBands(sc, pieces, a, b, face, b.ct, a.h, k, false);
            } else groundBands(sc, pieces, a, b, face, groundBottom, a.h, k, !open);
        }
        if (a.ct > 0) {
            int lo = a.cb, hi = a.ct;
            // Against a solid neighbour the canopy wall starts at its ground.
            if (!open) lo = Math.max(lo, b.h);
            if (lo < hi) {
                boolean meetsNeighborGround = !open && lo == b.h && sc.level <= MAX_AO_LEVEL;
                if (!open && b.ct > 0 && b.cb < hi && b.ct > lo) {
                    if (b.cb > lo) crown(sc, pieces, a, face, lo, b.cb, meetsNeighborGround);
                    if (b.ct < hi) crown(sc, pieces, a, face, b.ct, hi, false);
                } else crown(sc, pieces, a, face, lo, hi, meetsNeighborGround);
            }
        }
    }

    private static void groundBands(Scratch sc, ArrayList<Piece> pieces, Cell a, Cell b, int face,
                                    int y0, int y1, int k, boolean meetsGround) {
        int s = 1 << sc.level;
        int topStart = a.h - 1;
        int underStart = a.h - 1 - Math.max(0, a.underDepth);
        if (sc.kind == K_SKIRT) underStart = topStart;
        else if (b != null && b.solid) {
            int rise = a.h - b.h;
            // When b is under water, the top band reaches down to b's water surface, at least 1
            // block deep.
            int dryRise = b.water > b.h ? Math.max(1, a.h - b.water) : rise;
            // The top material band is 1 to s blocks tall. The under band below it is at most s
            // blocks per underDepth and fits within the rise.
            int top = Math.max(1, Math.min(dryRise, s));
            int under = Math.max(0, Math.min(rise - top, s * Math.max(0, a.underDepth)));
            topStart = a.h - top;
            underStart = topStart - under;
        }
        boolean aoBottom = meetsGround && b != null && y0 == b.h && sc.level <= MAX_AO_LEVEL;
        int contact = meetsGround && b != null && b.solid ? footShade(a.h - b.h, s) : 255;
        int waterTop = b != null && b.solid && b.water > 0 ? b.water : Integer.MIN_VALUE;
        int[] cuts = sc.cuts;
        // cuts splits [y0, y1] into deep, under and top bands, clamped to the span; empty bands
        // are skipped.
        cuts[0] = y0; cuts[1] = Math.max(y0, Math.min(y1, underStart));
        cuts[2] = Math.max(y0, Math.min(y1, topStart)); cuts[3] = y1;
        for (int band = 0; band < 3; band++) {
            int lo = cuts[band], hi = cuts[band + 1];
            if (hi <= lo) continue;
            LodMaterials.Material m = band == 0 ? a.deep : band == 1 ? a.under : a.top;
            if (a.legacy) m = LodMaterials.NONE;
            // A band crossing b's water surface is split there, so the light gradient below the
            // water stays separate.
            if (waterTop > lo && waterTop < hi) {
                band(sc, pieces, a, m, face, lo, waterTop, waterTop, aoBottom && lo == y0, y0, contact);
                band(sc, pieces, a, m, face, waterTop, hi, waterTop, false, y0, contact);
            } else band(sc, pieces, a, m, face, lo, hi, waterTop, aoBottom && lo == y0, y0, contact);
        }
    }

    /** Shade byte at the foot of a wall that rises {@code rise} above its neighbour. */
    static int footShade(int rise, int s) {
        return shadeByte(1f - CONTACT_SHADE * Math.min(1f, Math.max(0, rise) / (2f * s)));
    }

    /** A ground wall piece in one material; sky light dims below the neighbour's water surface. */
    private static void band(Scratch sc, ArrayList<Piece> pieces, Cell a, LodMaterials.Material m, int face,
                             int lo, int hi, int waterTop, boolean aoBottom, int wallBottom, int contact) {
        LodMaterials.Face f = m.side;
        Piece p = sc.piece();
        p.face = face;
        p.y0 = lo * 8; p.y1 = hi * 8;
        p.sprite = f.sprite; p.overlay = f.overlay;
        // Bit 3 of the material flags is dropped before shifting above the face index. The shift
        // of 1 + 2 matches horizontal() and post().
        p.flags = (f.flags & ~8) << (1 + 2);
        // Material flag bits 0 or 2 make the side take the column tint.
        p.tint = a.legacy ? a.tint : (f.flags & 5) != 0 ? a.tint : 0xFFFFFF;
        // Below b's water, sky drops by one per block of depth from the water surface to each end
        // of the piece.
        int sky = Math.max(0, (waterTop > lo ? Math.max(0, 15 - (waterTop - hi)) : 15) - a.devShade);
        int skyBottom = Math.max(0, (waterTop > lo ? Math.max(0, 15 - (waterTop - lo)) : 15) - a.devShade);
        p.light = sky << 4 | (a.light & 0xF);
        p.lightBottom = skyBottom << 4 | (a.light & 0xF);
        p.aoBottom = aoBottom ? wallBottom * 8 : Integer.MIN_VALUE;
        if (aoBottom) p.flags |= F_AO_WALL;
        p.kind = sc.kind;
        p.shade = a.shade;
        // Only the lowest band of a real wall gets the contact shade at its foot. Skirts keep the
        // plain shade.
        p.shadeBottom = lo == wallBottom && sc.kind != K_SKIRT
                ? Math.min(a.shade, contact) : a.shade;
        pieces.add(p);
    }

    /** A canopy wall piece. */
    private static void crown(Scratch sc, ArrayList<Piece> pieces, Cell a, int face, int lo, int hi,
                              boolean aoBottom) {
        LodMaterials.Face f = a.canopy.side;
        Piece p = sc.piece();
        p.face = face;
        p.y0 = lo * 8;
        p.y1 = hi * 8;
        p.sprite = f.sprite;
        p.overlay = f.overlay;
        p.flags = (f.flags & ~8) << 3;
        p.tint = (f.flags & LodMaterials.TINTED) != 0 ? a.canopyTint : 0xFFFFFF;
        // The subtraction binds before the shift: (15 - devShade) << 4.
        p.light = 15 - a.devShade << 4 | (a.light & 0xF);
        p.lightBottom = p.light;
        p.aoBottom = aoBottom ? lo * 8 : Integer.MIN_VALUE;
        if (aoBottom) p.flags |= F_AO_WALL;
        p.kind = K_CROWN;
        p.shade = a.canopyShade;
        // The canopy wall darkens at its bottom by 4, or by 8 with AO, but never below 195.
        p.shadeBottom = Math.max(195, a.canopyShade - (aoBottom ? 8 : 4));
        pieces.add(p);
    }

    private static void emitWall(Out out, Piece p, int line, int s, boolean alongZ) {
        // Run bounds in cells become world offsets along the line.
        int a0 = p.start * s, a1 = p.end * s;
        int flags = p.face | p.flags;
        // The AO short carries the wall-bottom height biased by 0x8000 so negative Y still fits a
        // short. Skirts without AO pass their top instead, and plain walls pass 0.
        int ao = p.aoBottom == Integer.MIN_VALUE ? (p.kind == K_SKIRT ? p.y1 + 0x8000 : 0) : p.aoBottom + 0x8000;
        out.ensure(4 * VERTEX_SIZE);
        if (alongZ) {
            // The corner order depends on the facing side, so each wall winds to face outward.
            if (p.face == FACE_EAST)
                quad(out, line, p.y1, a1, line, p.y0, a1, line, p.y0, a0, line, p.y1, a0, flags, p, ao);
            else
                quad(out, line, p.y1, a0, line, p.y0, a0, line, p.y0, a1, line, p.y1, a1, flags, p, ao);
        } else {
            if (p.face == FACE_SOUTH)
                quad(out, a0, p.y1, line, a0, p.y0, line, a1, p.y0, line, a1, p.y1, line, flags, p, ao);
            else
                quad(out, a1, p.y1, line, a1, p.y0, line, a0, p.y0, line, a0, p.y1, line, flags, p, ao);
        }
    }

    /** One wall quad; vertices at the piece bottom take the bottom light and shade. */
    private static void quad(Out out, int ax, int ay, int az, int bx, int by, int bz,
                             int cx, int cy, int cz, int dx, int dy, int dz,
                             int flags, Piece p, int ao) {
        // Shade bytes go in the high byte of the last vertex short. Vertices whose y equals the
        // piece bottom take the bottom shade and light, so a bottom gradient only shows when it
        // differs from the top.
        int maskTop = p.shade << 8, maskBottom = p.shadeBottom << 8;
        vertex(out, ax, ay, az, flags, p.tint, ay == p.y0 ? p.lightBottom : p.light, p.sprite, p.overlay,
                ay == p.y0 ? maskBottom : maskTop, ao);
        vertex(out, bx, by, bz, flags, p.tint, by == p.y0 ? p.lightBottom : p.light, p.sprite, p.overlay,
                by == p.y0 ? maskBottom : maskTop, ao);
        vertex(out, cx, cy, cz, flags, p.tint, cy == p.y0 ? p.lightBottom : p.light, p.sprite, p.overlay,
                cy == p.y0 ? maskBottom : maskTop, ao);
        vertex(out, dx, dy, dz, flags, p.tint, dy == p.y0 ? p.lightBottom : p.light, p.sprite, p.overlay,
                dy == p.y0 ? maskBottom : maskTop, ao);
    }

    /** A horizontal quad at fixed-point height {@code y8}, wound for an up face or, reversed, a
     * down face. */
    private static void horizontal(Out out, int face, int x0, int z0, int x1, int z1, int y8, long sprite,
                                   long overlay, int faceFlags, int tint, int light, int extra, int shade) {
        // Face flags sit three bits up, above the three-bit face index. Only the low 16 bits of
        // extra are flags; the high 16 bits carry the AO neighbour mask.
        int flags = face | faceFlags << (1 + 2) | extra & 0xFFFF;
        int ao = extra >>> 16;
        int baked = shade << 8;
        out.ensure(4 * VERTEX_SIZE);
        // A down face mirrors the up winding, so it faces downward.
        if (face == FACE_UP) {
            vertex(out, x1, y8, z1, flags, tint, light, sprite, overlay, ao, baked);
            vertex(out, x1, y8, z0, flags, tint, light, sprite, overlay, ao, baked);
            vertex(out, x0, y8, z0, flags, tint, light, sprite, overlay, ao, baked);
            vertex(out, x0, y8, z1, flags, tint, light, sprite, overlay, ao, baked);
        } else {
            vertex(out, x0, y8, z1, flags, tint, light, sprite, overlay, ao, baked);
            vertex(out, x0, y8, z0, flags, tint, light, sprite, overlay, ao, baked);
            vertex(out, x1, y8, z0, flags, tint, light, sprite, overlay, ao, baked);
            vertex(out, x1, y8, z1, flags, tint, light, sprite, overlay, ao, baked);
        }
    }

    /** Four one-block-wide side quads for a trunk post. */
    private static void post(Out[] faces, int x, int z, int y0, int y1, LodMaterials.Face f, int light) {
        int flags = (f.flags & ~8) << (1 + 2);
        int x1 = x + 1, z1 = z + 1;
        int e = FACE_EAST | flags, w = FACE_WEST | flags, so = FACE_SOUTH | flags, n = FACE_NORTH | flags;
        Out out = faces[FACE_EAST];
        out.ensure(4 * VERTEX_SIZE);
        vertex(out, x1, y1, z1, e, 0xFFFFFF, light, f.sprite, f.overlay, 0, 0);
        vertex(out, x1, y0, z1, e, 0xFFFFFF, light, f.sprite, f.overlay, 0, 0);
        vertex(out, x1, y0, z, e, 0xFFFFFF, light, f.sprite, f.overlay, 0, 0);
        vertex(out, x1, y1, z, e, 0xFFFFFF, light, f.sprite, f.overlay, 0, 0);
        out = faces[FACE_WEST];
        out.ensure(4 * VERTEX_SIZE);
        vertex(out, x, y1, z, w, 0xFFFFFF, light, f.sprite, f.overlay, 0, 0);
        vertex(out, x, y0, z, w, 0xFFFFFF, light, f.sprite, f.overlay, 0, 0);
        vertex(out, x, y0, z1, w, 0xFFFFFF, light, f.sprite, f.overlay, 0, 0);
        vertex(out, x, y1, z1, w, 0xFFFFFF, light, f.sprite, f.overlay, 0, 0);
        out = faces[FACE_SOUTH];
        out.ensure(4 * VERTEX_SIZE);
        vertex(out, x, y1, z1, so, 0xFFFFFF, light, f.sprite, f.overlay, 0, 0);
        vertex(out, x, y0, z1, so, 0xFFFFFF, light, f.sprite, f.overlay, 0, 0);
        vertex(out, x1, y0, z1, so, 0xFFFFFF, light, f.sprite, f.overlay, 0, 0);
        vertex(out, x1, y1, z1, so, 0xFFFFFF, light, f.sprite, f.overlay, 0, 0);
        out = faces[FACE_NORTH];
        out.ensure(4 * VERTEX_SIZE);
        vertex(out, x1, y1, z, n, 0xFFFFFF, light, f.sprite, f.overlay, 0, 0);
        vertex(out, x1, y0, z, n, 0xFFFFFF, light, f.sprite, f.overlay, 0, 0);
        vertex(out, x, y0, z, n, 0xFFFFFF, light, f.sprite, f.overlay, 0, 0);
        vertex(out, x, y1, z, n, 0xFFFFFF, light, f.sprite, f.overlay, 0, 0);
    }

    /** Two diagonal cutout planes for a plant, lit from the bottom and top light. */
    private static void cross(Out out, int x0, int z0, int x1, int z1, int y0, int y1,
                              LodMaterials.Face f, int tint, int light, int lightTop) {
        // Every billboard vertex carries the cutout flag. The two diagonals are told apart by face
        // index 6 or 7.
        int flags = f.flags << (1 + 2) | F_CUTOUT;
        int ta = (f.flags & LodMaterials.TINTED) != 0 ? tint : 0xFFFFFF;
        out.ensure(8 * VERTEX_SIZE);
        int fa = FACE_CROSS_A | flags;
        vertex(out, x0, y1, z0, fa, ta, lightTop, f.sprite, 0, 0, 0);
        vertex(out, x0, y0, z0, fa, ta, light, f.sprite, 0, 0, 0);
        vertex(out, x1, y0, z1, fa, ta, light, f.sprite, 0, 0, 0);
        vertex(out, x1, y1, z1, fa, ta, lightTop, f.sprite, 0, 0, 0);
        int fb = FACE_CROSS_B | flags;
        vertex(out, x1, y1, z0, fb, ta, lightTop, f.sprite, 0, 0, 0);
        vertex(out, x1, y0, z0, fb, ta, light, f.sprite, 0, 0, 0);
        vertex(out, x0, y0, z1, fb, ta, light, f.sprite, 0, 0, 0);
        vertex(out, x0, y1, z1, fb, ta, lightTop, f.sprite, 0, 0, 0);
    }

    @SuppressWarnings({"DataFlowIssue", "SuspiciousNameCombination"})
    private static void vertex(Out out, int x, int y8, int z, int flags, int tint, int light,
                               long sprite, long overlay, int aoMask, int wallBottom) {
        ByteBuffer b = out.buf;
        // Track the Y range for the cull bounds.
        out.minY = Math.min(out.minY, y8);
        out.maxY = Math.max(out.maxY, y8);
        // Vertex layout, 28 bytes: x, fixed-point y, z and flags as shorts (8), tint RGB plus
        // light (4), sprite as four shorts (8), overlay low 32 bits as two shorts (4), then AO
        // mask and the baked-shade/wall-bottom short (4).
        b.putShort((short) x).putShort((short) y8).putShort((short) z).putShort((short) flags);
        b.put((byte) (tint >> 16)).put((byte) (tint >> 8)).put((byte) tint).put((byte) light);
        b.putShort((short) sprite).putShort((short) (sprite >>> 16))
                .putShort((short) (sprite >>> 32)).putShort((short) (sprite >>> 48));
        b.putShort((short) overlay).putShort((short) (overlay >>> 16))
                .putShort((short) aoMask).putShort((short) wallBottom);
    }
}
