package dev.refine.refine.lod;

import dev.refine.Initializer;
import dev.refine.render.chunk.ChunkStatusMap;
import dev.refine.render.chunk.RenderSection;
import dev.refine.render.chunk.SectionGrid;
import dev.refine.render.chunk.WorldRenderer;
import dev.refine.vulkan.device.DeviceManager;
import dev.refine.vulkan.shader.GraphicsPipeline;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The GPU side of the LOD terrain: the mask of chunk columns vanilla terrain already draws (kept in
 * a {@link LodCoverage} around the camera), and the uniform block the LOD pipeline reads.
 *
 * <p>Uniform block, 16384 bytes: fog start, end, smooth lighting and shape (4 floats); mask origin
 * relative to the camera in x and z and mask size (3 floats) and the tile count (int); then
 * {@link #TILES} tiles of 8 floats (origin relative to the camera x, y, z, level; drawn area
 * relative to the camera x0, z0, x1, z1); then the mask bits.
 *
 * <p>Render thread only.
 */
final class LodGpu {
    /** Tiles per uniform batch. */
    static final int TILES = 383;
    /**
     * The header is eight 4-byte values: fog 4, mask 3, tile count 1.
     */
    private static final int HEADER = 32, TILE_BYTES = 32;
    /**
     * 32 + 383 x 32 = 12288.
     */
    private static final int MASK_OFFSET = HEADER + TILES * TILE_BYTES;
    /** 12288 bytes of header and tiles plus 4096 of mask. */
    static final int BLOCK_BYTES = MASK_OFFSET + LodCoverage.BYTES;
    /** Coverage probes per frame. */
    private static final int PROBES_PER_FRAME = 64;

    /**
     * Native byte order, so floats and ints land in the host's layout.
     */
    private static final ByteBuffer BLOCK = ByteBuffer.allocateDirect(BLOCK_BYTES).order(ByteOrder.nativeOrder());
    /**
     * A view of BLOCK's tail, so packing the mask writes straight into the block. order() is set
     * again because a slice starts big-endian.
     */
    private static final ByteBuffer MASK = BLOCK.slice(MASK_OFFSET, LodCoverage.BYTES).order(ByteOrder.nativeOrder());

    private static LodCoverage coverage = new LodCoverage();
    /** Per chunk: the highest section holding blocks, see {@link #topSection}. */
    private static final LodCoverage.ChunkCache TOPS = new LodCoverage.ChunkCache();
    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();
    private static double camX, camY, camZ;
    /** This frame's probes, column scans, heightmap reads and cached tops. */
    private static int probes, scans, heightReads, hits;
    private static boolean noPipelineLogged;

    private LodGpu() {}

    /**
     * The pipeline the LOD terrain and water are drawn with, or null. It comes with the renderer's
     * LOD shaders on a Vulkan device; without a device there is none and callers leave the LOD out.
     */
    static GraphicsPipeline pipeline() {
        if (DeviceManager.device == null) return null;
        if (!noPipelineLogged) {
            noPipelineLogged = true;
            Initializer.LOGGER.warn("ReFine LOD: the renderer provides no LOD pipeline");
        }
        return null;
    }

    /**
     * Probes this frame's share of the columns within the render distance and packs the mask.
     * False when the mask cannot reach the GPU (no pipeline) or does not fit the render distance.
     */
    static boolean updateMask(ClientLevel level, int camCX, int camCZ, int rd) {
        probes = scans = heightReads = hits = 0;
        // A square of chunk columns centred on the camera chunk. For example, rd 12 gives 25 x 25.
        int size = 2 * rd + 1;
        // Too large for the mask: nothing is probed and the counters stay zero.
        if (size > LodCoverage.MAX_SIZE) return false;
        int x0 = camCX - rd, z0 = camCZ - rd;
        // The top cache is aligned to the same window before coverage probes through it.
        TOPS.align(size, x0, z0);
        // The probing is spread over frames, with a budget of PROBES_PER_FRAME per call.
        coverage.update(size, x0, z0, PROBES_PER_FRAME, (x, z) -> covered(level, x, z));
        coverage.pack(MASK);
        return pipeline() != null;
    }

    /**
     * A column is covered once the chunk is ready to render and every section from the bottom of
     * the world up to its highest block is compiled.
     */
    private static boolean covered(ClientLevel level, int x, int z) {
        probes++;
        ChunkStatusMap status = ChunkStatusMap.INSTANCE;
        WorldRenderer renderer = WorldRenderer.getInstance();
        SectionGrid grid = renderer != null ? renderer.getSectionGrid() : null;
        // With no status map, renderer or grid yet, the column counts as not covered.
        if (status == null || grid == null || !status.chunkRenderReady(x, z)) return false;
        int minSection = level.m_151560_();
        int top = topSection(level, x, z, minSection);
        // An unloaded chunk is not covered and nothing is cached, so it is read again on the next
        // probe.
        if (top == Integer.MIN_VALUE) return false;
        scans++;
        // For a top of minSection - 1 the loop runs zero times and the column counts as covered.
        for (int sy = minSection; sy <= top; sy++) {
            // Each section is looked up at its centre block.
            RenderSection section = grid.getSectionAtBlockPos(POS.m_122178_(x * 16 + 8, sy * 16 + 8, z * 16 + 8));
            if (section == null || !section.isCompiled()) return false;
        }
        return true;
    }

    /** The chunk's highest section holding a block, below minSection when empty; MIN_VALUE when unloaded. */
    private static int topSection(ClientLevel level, int x, int z, int minSection) {
        // Cached as top - minSection + 2, so an empty chunk (top = minSection - 1) stays apart from
        // the cache's 0, "unknown".
        byte cached = TOPS.state(x, z);
        if (cached != 0) {
            hits++;
            // For example, minSection -4 and cached 6 give top 0.
            return cached - 2 + minSection;
        }
        LevelChunk chunk = level.m_7726_().m_7587_(x, z, ChunkStatus.f_62326_, false);
        if (chunk == null) return Integer.MIN_VALUE;
        heightReads++;
        int maxY = Integer.MIN_VALUE;
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) maxY = Math.max(maxY, chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, lx, lz));
        }
        // >> 4 floors toward negative infinity, so negative heights land in the right section. The
        // result is never below minSection - 1.
        int top = Math.max(minSection - 1, maxY >> 4);
        // Stored in a byte and capped at 127, so a top above minSection + 125 is cached as
        // minSection + 125.
        TOPS.put(x, z, (byte) Math.min(127, top - minSection + 2));
        return top;
    }

    /** Whether vanilla terrain draws every chunk column of the block rectangle [x0, x1) x [z0, z1). */
    static boolean fullyCovered(int x0, int z0, int x1, int z1) {
        return coverage.fullyCovered(x0, z0, x1, z1);
    }

    static long coverageVersion() {
        return coverage.version();
    }

    /** Moves only when covered columns were lost. */
    static long coverageLostVersion() {
        return coverage.lostVersion();
    }

    /** A section of the column was built or moved, or its chunk changed status: probe it again. */
    static void columnChanged(int x, int z) {
        // Both the cached top and the coverage state go, so the next probe rereads the heightmap.
        TOPS.invalidate(x, z);
        coverage.changed(x, z);
    }

    /** The chunk is gone: the column stops counting as covered right away. */
    static void columnUnloaded(int x, int z) {
        TOPS.invalidate(x, z);
        coverage.invalidate(x, z);
    }

    static void recheckAll() {
        coverage.recheckAll();
    }

    static void invalidateAll() {
        TOPS.invalidateAll();
        coverage.invalidateAll();
    }

    /** Drops the coverage of the session that ended. */
    static void cleanUp() {
        // A fresh coverage for the next session, so nothing of the old window carries over.
        coverage = new LodCoverage();
        TOPS.clear();
        probes = scans = heightReads = hits = 0;
    }

    static int frameProbes() { return probes; }
    static int frameScans() { return scans; }
    static int frameHeightReads() { return heightReads; }
    static int frameHits() { return hits; }

    // -- uniforms ---------------------------------------------------------------------------------

    static void setFog(float start, float end, float smoothLighting, int shape) {
        // shape is stored as a float like the other three.
        BLOCK.putFloat(0, start).putFloat(4, end).putFloat(8, smoothLighting).putFloat(12, shape);
    }

    /** Places the mask relative to the camera. */
    static void setMaskUniform(double camX, double camZ) {
        // Chunk origin times 16 gives block coordinates. They are made relative to the camera
        // before the cast, so the float keeps its precision far from the world origin.
        BLOCK.putFloat(16, (float) (coverage.originX() * 16.0 - camX));
        BLOCK.putFloat(20, (float) (coverage.originZ() * 16.0 - camZ));
        BLOCK.putFloat(24, coverage.size());
    }

    /** The camera the following {@link #putTile} calls are made relative to. */
    static void setCamera(double x, double y, double z) {
        camX = x;
        camY = y;
        camZ = z;
    }

    static void putTile(int slot, int x0, int z0, int level, int areaX0, int areaZ0, int areaX1, int areaZ1) {
        int at = HEADER + slot * TILE_BYTES;
        // y is -camY, so every tile sits at world y 0. level is stored as a float.
        BLOCK.putFloat(at, (float) (x0 - camX)).putFloat(at + 4, (float) -camY)
                .putFloat(at + 8, (float) (z0 - camZ)).putFloat(at + 12, level)
                .putFloat(at + 16, (float) (areaX0 - camX)).putFloat(at + 20, (float) (areaZ0 - camZ))
                .putFloat(at + 24, (float) (areaX1 - camX)).putFloat(at + 28, (float) (areaZ1 - camZ));
    }

    static void setTileCount(int count) {
        // The only int in the block, at offset 28 after the seven header floats.
        BLOCK.putInt(28, count);
    }
}
