package dev.refine.refine.lod;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.refine.Initializer;
import dev.refine.refine.core.GpuFrameTimer;
import dev.refine.refine.dev.SectionTimes;
import dev.refine.render.chunk.WorldRenderer;
import dev.refine.render.chunk.buffer.UploadManager;
import dev.refine.vulkan.Renderer;
import dev.refine.vulkan.VRenderSystem;
import dev.refine.vulkan.device.Device;
import dev.refine.vulkan.device.DeviceManager;
import dev.refine.vulkan.memory.AutoIndexBuffer;
import dev.refine.vulkan.memory.IndirectBuffer;
import dev.refine.vulkan.shader.GraphicsPipeline;
import dev.refine.vulkan.shader.PipelineState;
import dev.refine.vulkan.texture.VTextureSelector;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkCommandBuffer;

/**
 * The LOD state of one client level: tile registry, worker pool for capture,
 * generation and meshing, render-set selection and drawing. Storage lives in
 * {@link LodStore}, terrain generation in {@link LodGenerator}, the occlusion
 * mask and pipeline in {@link LodGpu}.
 */
final class LodSession {
    /**
     * Level L samples every 1 << L blocks and a tile spans LodTile.N << L blocks, as the shifts in
     * apply and visit show.
     */
    private static final int MIN_LEVEL = 0;
    /**
     * Level 8 is the root of the selection quadtree and the highest level apply writes and select
     * walks up to.
     */
    private static final int MAX_LEVEL = 8;
    /**
     * Each indexed draw covers at most this many vertices, so its index count n / 4 * 6 stays
     * within the shared quad index buffer that recordDraws sizes.
     */
    private static final int DRAW_VERTICES = 65536; // multiple of 4: quads never split
    /**
     * The byte budget is 4 MiB (4 << 20) per frame; it is checked before each poll, so the mesh
     * that crosses it still goes up whole.
     */
    private static final long UPLOAD_BUDGET_BYTES = 4L << 20;
    /**
     * At most eight results are taken per frame, however small they are; rejected stale results
     * also count.
     */
    private static final int MAX_UPLOADS_PER_FRAME = 8;
    /**
     * Cap on builds queued or in flight, as counted by queuedBuilds; scheduleBuilds never hands
     * out budget beyond it.
     */
    private static final int MAX_QUEUED = 24;
    /**
     * Bound on capture jobs waiting on workers; sweepLoadedChunks already stops at one
     * sixty-fourth of it, 64 pending.
     */
    private static final int MAX_PENDING_CAPTURES = 4096;
    /** Parent levels kept as fallback above each desired tile. */
    private static final int COVER_LEVELS = 3;

    /** Tie-breaker for jobs of equal priority: earlier jobs run first. */
    private static final AtomicLong SEQ = new AtomicLong();
    /**
     * Static, so it spans sessions: a new session reads the save future left by the previous
     * session's close.
     */
    private static final LodSaveSequence SAVES = new LodSaveSequence();
    final ClientLevel level;
    private final LodStore store;
    private final LodPalette palette; // == store's
    /** Read-only face colors for the mesher, from the live palette. */
    private final LodMesher.Materials materials = new LodMesher.Materials() {
        // Resolves a palette id through the live palette to its material; it is called by the
        // mesher on worker threads.
        @Override public LodMaterials.Material get(int id) {
            return LodMaterials.get(palette.state(id));
        }
        @Override public LodMaterials.Face water() { return LodMaterials.water(); }
        @Override public LodMaterials.Face snow() { return LodMaterials.snow(); }
    };
    private final LodGenerator generator; // null: captured terrain only
    /**
     * Single pool for captures, builds and flushes; its PriorityBlockingQueue orders waiting jobs
     * by Job.compareTo.
     */
    private final ThreadPoolExecutor workers;
    /** Live CPU tiles by key, guarded by the map's own lock. */
    private final Long2ObjectOpenHashMap<LodTile> tiles = new Long2ObjectOpenHashMap<>();
    /** Loaded chunks already captured (keys), so they aren't queued again. */
    private final LongOpenHashSet capturedChunks = new LongOpenHashSet();
    /** Worker-built meshes awaiting upload, bounded. */
    private final ArrayBlockingQueue<Result> results = new ArrayBlockingQueue<>(32);
    /** Set under the results lock; dequeued leftovers are freed, not leaked. */
    private volatile boolean closing;
    /** Completes when the previous session's save has finished. */
    private final CompletableFuture<Void> previousClose;
    /**
     * Samples generated by this session; stats turns its growth into genRate.
     */
    private final AtomicLong genSamples = new AtomicLong();
    /**
     * The same count summed over every session, package visible.
     */
    static final AtomicLong GEN_SAMPLES_TOTAL = new AtomicLong();
    /**
     * Chunks captured into tiles by either capture path, reported by describe and captured().
     */
    private final AtomicInteger captured = new AtomicInteger();
    /**
     * Capture jobs accepted but not finished; a job decrements it in its finally, and a rejected
     * execute rolls it back.
     */
    private final AtomicInteger pendingCaptures = new AtomicInteger();
    /**
     * Captures dropped because MAX_PENDING_CAPTURES was exceeded; such chunks are unmarked so they
     * can be retried.
     */
    private final AtomicInteger skippedCaptures = new AtomicInteger();
    /**
     * Scheduled builds whose slot is still held: build's finally releases it when nothing was
     * published, upload releases it once a result is consumed.
     */
    private final AtomicInteger queuedBuilds = new AtomicInteger();
    /**
     * Only the first build failure of a session is logged; later ones just back off.
     */
    private volatile boolean buildFailureReported;

    /**
     * Start of the current stats window in nanoseconds.
     */
    private long statNs = System.nanoTime();
    /**
     * genSamples value at the start of the window.
     */
    private long statSamples;
    /**
     * Samples per second of the last completed window, shown in describe.
     */
    private double genRate; // samples/s

    // Render set, rebuilt when the camera moves, on option changes or every 200 frames.
    private ArrayList<LodTile> desired = new ArrayList<>();
    /**
     * Second list that trades places with desired on each select, so reselection reuses capacity.
     */
    private ArrayList<LodTile> spareDesired = new ArrayList<>();
    /**
     * Scratch set so each fallback parent is added once per selection.
     */
    private final LongOpenHashSet parentKeys = new LongOpenHashSet();
    /**
     * Fallback parents, sorted by distance after each select.
     */
    private final ArrayList<LodTile> fallback = new ArrayList<>(); // parents of desired tiles
    /**
     * Tiles with an uploaded mesh; collect and close free meshes through it.
     */
    private final ArrayList<LodTile> meshed = new ArrayList<>();   // uploaded, for freeing
    // Draw state, rebuilt only when the set or uploads change — steady-state
    // frames draw directly from these lists.
    private final ArrayList<Draw> draws = new ArrayList<>();
    /**
     * Subset of draws that survived frustum and mask culling; the water pass of the same frame
     * draws it again.
     */
    private final ArrayList<Draw> visible = new ArrayList<>();
    /**
     * Size of visible after the last opaque draw, zero when the draw list was empty.
     */
    private int drawCount;
    /**
     * Incremented at the top of frame(); drives sweep, collect and arena timing, lastDrawFrame and
     * water gating.
     */
    private long frame;
    // selection cache: the camera has to move or an option change has to come
    // before the scan runs again
    private double selX = Double.NaN, selY, selZ;
    private int selDistance, selQuality, selRd, selDev;
    /**
     * Frame of the last selection; a reselection is forced after 200 frames.
     */
    private long selFrame;
    /**
     * Last flush submission time; flushes are submitted at most every 15 s.
     */
    private long lastFlushNs = System.nanoTime();
    /**
     * Vertex bytes of uploaded meshes, added in upload and subtracted in freeMesh; arena.bytes()
     * reports the arena's own total.
     */
    private long gpuBytes;
    /**
     * Paged GPU vertex storage, with one group per level and kind; freed slices are handed back
     * together with the frame number.
     */
    private final LodArena arena = new LodArena();
    /**
     * Smoothed fog distance, updated from prepareView and read by fogDistance and describe.
     */
    private final LodFogDistance fogDistance = new LodFogDistance();
    /**
     * Reused for every cull, set from the current view-projection.
     */
    private final FrustumIntersection frustum = new FrustumIntersection();
    /**
     * Cursor that walks the square of chunks around the camera across calls; floorMod keeps the
     * index in range even if the counter wraps negative.
     */
    private int sweepCursor;

    /** Generator may be null: generation unknown, only captured terrain is drawn. */
    LodSession(ClientLevel level, LodStore store, LodGenerator generator) {
        this.level = level;
        this.store = store;
        this.palette = store.palette();
        this.generator = generator;
        // Every first tile load waits on this future in ensureLoaded before reading files.
        this.previousClose = SAVES.pending(); // saves still running from the previous session
        // The worker count depends on whether generation runs; see workerCount.
        int threads = workerCount(generator != null);
        AtomicInteger n = new AtomicInteger();
        // Core and max size are equal, so the pool never grows past threads; with an unbounded
        // queue, execute rejects only after shutdown.
        this.workers = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new PriorityBlockingQueue<>(),
                r -> {
                    // When a worker's loop ends, for instance after the idle timeout, the thread
                    // releases the mesher's per-thread scratch.
                    Thread t = new Thread(() -> {
                        try { r.run(); } finally { LodMesher.releaseScratch(); }
                    }, "ReFine LOD #" + n.incrementAndGet());
                    // Daemon workers do not keep the JVM alive; minimum priority yields to the
                    // render thread where the OS honours it.
                    t.setDaemon(true);
                    t.setPriority(Thread.MIN_PRIORITY);
                    return t;
                });
        // Core threads also exit after 30 s idle, so a quiet session holds no worker threads.
        workers.allowCoreThreadTimeOut(true);
        // Logs the level, the store directory, the worker count and whether generation is on.
        Initializer.LOGGER.info("ReFine LOD: {} in {} ({} worker{}, {})",
                level.m_46472_().m_135782_(), store.dir(), threads, threads > 1 ? "s" : "",
                generator != null ? "generation on" : "captured terrain only");
    }

    /**
     * Returns the pool size: a property override, one thread without generation, otherwise a share
     * of the spare cores.
     */
    static int workerCount(boolean generating) {
        Integer forced = Integer.getInteger("refine.lod.workers");
        // The refine.lod.workers property overrides everything, clamped to 1..8: 0 gives 1 and 12
        // gives 8.
        if (forced != null) return Math.max(1, Math.min(8, forced));
        // Capture-only sessions use a single worker.
        if (!generating) return 1;
        int cores = Runtime.getRuntime().availableProcessors();
        // Four cores are left for the client and a third of the rest are used, clamped to 1..4: 12
        // cores give (12-4)/3 = 2, 16 give 4, 20 give 5 clamped to 4, and 6 give 0 clamped to 1.
        return Math.max(1, Math.min(4, (cores - 4) / 3)); // leave the client headroom
    }

    /** Min-priority job; {@code priority} lower = sooner. */
    private abstract static class Job implements Runnable, Comparable<Job> {
        /**
         * Lower values run sooner; captures use -500, flushes -20000, and builds use the
         * pass-specific values from scheduleBuilds.
         */
        final double priority;
        /**
         * Taken at construction, so jobs of equal priority run in creation order.
         */
        final long seq = SEQ.incrementAndGet();
        Job(double priority) { this.priority = priority; }
        /**
         * Orders by priority first and by sequence second, so no two jobs compare equal.
         */
        @Override public int compareTo(Job o) {
            int c = Double.compare(priority, o.priority);
            return c != 0 ? c : Long.compare(seq, o.seq);
        }
    }

    /** A worker-built mesh waiting for the next upload slot. */
    private record Result(LodTile tile, int version, LodMesher.Mesh mesh, boolean complete,
                          int materials) {}

    // ---------- tile registry (shared with workers) ----------

    /** Get-or-create under the lock — the ONLY creation point. */
    private LodTile tile(int level, int tx, int tz) {
        // The key packs level and tile coordinates, so tiles at different levels never collide.
        long key = LodTile.key(level, tx, tz);
        synchronized (tiles) {
            LodTile t = tiles.get(key);
            // Lookup and insert happen under one lock, so workers and the client thread get the
            // same instance for a key.
            if (t == null) tiles.put(key, t = new LodTile(level, tx, tz));
            return t;
        }
    }

    /**
     * Looks up without creating; returns null for tiles that are not registered.
     */
    private LodTile lookupTile(int level, int tx, int tz) {
        return lookupTile(LodTile.key(level, tx, tz));
    }

    /**
     * Never creates; callers treat null as no tile.
     */
    private LodTile lookupTile(long key) {
        synchronized (tiles) {
            return tiles.get(key);
        }
    }

    /** True while {@code t} is still the registered tile for {@code key}. */
    private boolean isCurrent(long key, LodTile t) {
        // Used by apply to skip a tile that flush reaped between creation and locking.
        synchronized (tiles) {
            return tiles.get(key) == t;
        }
    }

    /**
     * Compares identity, so only t itself is removed and never another instance under the same
     * key.
     */
    private void removeTile(long key, LodTile t) {
        synchronized (tiles) {
            // flush calls this while holding t's monitor; apply also takes the tile monitor before
            // the map lock through isCurrent, so both paths lock in the same order.
            if (tiles.get(key) == t) tiles.remove(key);
        }
    }

    /**
     * Copies under the lock so flush can take tile monitors without holding the map lock.
     */
    private LodTile[] tileSnapshot() {
        synchronized (tiles) {
            return tiles.values().toArray(new LodTile[0]);
        }
    }

    /** Loads the persisted samples into RAM; caller holds the tile lock. */
    private void ensureLoaded(LodTile t) {
        // Loaded tiles return at once, so the join below only happens on a tile's first load.
        if (t.data != null) return;
        // the previous session's save may still be writing these files
        previousClose.join();
        // Passes true as the last argument when the session has no generator.
        long[] data = store.load(t.level, t.tx, t.tz, generator == null);
        // A tile without saved data starts from a fresh zeroed array of 4096 longs.
        if (data == null) data = new long[4096];
        t.data = data;
        // Without a generator a tile counts as complete; otherwise it is complete only when none
        // of its columns is unknown, which tells build whether to generate.
        t.genComplete = generator == null || !hasUnknown(data);
    }

    private static boolean hasUnknown(long[] data) {
        // Scans the 1024 column slots of a tile and stops at the first unknown one.
        for (int i = 0; i < 1024; i++) {
            if (LodSample.unknown(data, i)) return true;
        }
        return false;
    }

    /**
     * Returns false when the chunk was already marked; capture uses this to skip duplicates.
     */
    private boolean markCaptured(int cx, int cz) {
        long key = ChunkPos.m_45589_(cx, cz);
        synchronized (capturedChunks) {
            return capturedChunks.add(key);
        }
    }

    /**
     * Undoes a mark after a skipped, rejected or failed capture, so a later sweep or chunk event
     * can try again.
     */
    private void unmarkCaptured(int cx, int cz) {
        long key = ChunkPos.m_45589_(cx, cz);
        synchronized (capturedChunks) {
            capturedChunks.remove(key);
        }
    }

    // ---------- capture & generation (workers) ----------

    /** Called on the client thread when a chunk finished loading. */
    void onChunkReady(int cx, int cz) {
        // Chunks already captured this session are ignored.
        long key = ChunkPos.m_45589_(cx, cz);
        synchronized (capturedChunks) {
            if (capturedChunks.contains(key)) return;
        }
        // Capture right away when the chunk is usable; otherwise mark an
        // existing meshed level-0 tile for rebuild.
        LevelChunk chunk = loadedChunk(cx, cz);
        if (chunk != null) capture(chunk);
        else invalidateCoarse(cx, cz);
    }

    /** Bumps the version of the meshed level-0 tile covering this chunk, if any. */
    private void invalidateCoarse(int cx, int cz) {
        // Level-0 tile holding the chunk's origin block; floorDiv keeps negative coordinates in
        // the tile below rather than rounding toward zero.
        LodTile t = lookupTile(0, Math.floorDiv(cx << 4, LodTile.N), Math.floorDiv(cz << 4, LodTile.N));
        // Unregistered or never-meshed tiles are left alone, since their first build reads current
        // data anyway.
        if (t == null || t.meshVersion <= 0) return;
        synchronized (t) {
            // The bump happens under the tile monitor, the same lock build reads version under, so
            // stale() reports the tile and scheduleBuilds queues a rebuild.
            t.version++;
        }
    }

    private void sweepLoadedChunks(double camX, double camZ) {
        // Skips while closing or once 64 captures (4096 / 64) are pending, leaving room for
        // captures from chunk events.
        if (closing || pendingCaptures.get() >= MAX_PENDING_CAPTURES / 64) return;
        // Arithmetic shift by 4 gives chunk coordinates and rounds negatives down, e.g. block -1
        // gives chunk -1.
        int camCX = Mth.m_14107_(camX) >> 4, camCZ = Mth.m_14107_(camZ) >> 4;
        // Covers the render distance plus three chunks, at least four: rd 12 gives r 15, a 31 by
        // 31 square of 961 chunks.
        int r = Math.max(4, selRd + 3);
        int side = 2 * r + 1;
        int total = side * side;
        int queued = 0;
        // Each call checks up to 64 positions and queues up to 8 captures; at one call per 20
        // frames, a full lap of 961 positions takes at least 16 calls.
        for (int step = 0; step < 64 && queued < 8; step++) {
            int idx = Math.floorMod(sweepCursor++, total);
            // Row-major mapping of the cursor into the square: with side 31 and r 15, idx 40 gives
            // x offset 40 % 31 - 15 = -6 and z offset 40 / 31 - 15 = -14.
            int cx = camCX + idx % side - r, cz = camCZ + idx / side - r;
            long key = ChunkPos.m_45589_(cx, cz);
            boolean seen;
            synchronized (capturedChunks) {
                seen = capturedChunks.contains(key);
            }
            // Marked chunks are skipped without touching the chunk source.
            if (seen) continue;
            LevelChunk chunk = loadedChunk(cx, cz);
            if (chunk != null) {
                capture(chunk);
                queued++;
            }
        }
    }

    private LevelChunk loadedChunk(int cx, int cz) {
        // Full client chunks with a primed motion-blocking heightmap first,
        // then whatever the generator has loaded.
        LevelChunk c = level.m_7726_().m_7587_(cx, cz, ChunkStatus.f_62326_, false);
        // Only a chunk whose motion-blocking heightmap is primed counts as usable on the client
        // side.
        if (c != null && c.m_187658_(Heightmap.Types.MOTION_BLOCKING)) return c;
        // Without a generator, only client chunks can be captured.
        if (generator == null) return null;
        return generator.loadedChunk(cx, cz);
    }

    /** Captures loaded chunks covering a fine tile — worker. */
    private void captureLoaded(LodTile t) {
        // Saved samples are loaded first, so columns already real on disk are not captured again.
        synchronized (t) { ensureLoaded(t); }
        // step moves one chunk at a time through the tile's columns: 16 >> level gives 16 at level
        // 0, 8 at level 1 and 4 at level 2, the levels build calls this for.
        int s = t.spacing(), step = Math.max(1, 16 >> t.level);
        for (int j = 0; j < LodTile.N; j += step) {
            // Checked per row: stops when closing or when the tile left the wanted set.
            if (closing || !t.wanted) return;
            int cz = (t.z0 + j * s) >> 4;
            for (int i = 0; i < LodTile.N; i += step) {
                int idx = j * LodTile.N + i;
                boolean alreadyReal;
                synchronized (t) {
                    // Only the first long of the column is read; its source bits tell whether the
                    // column is already SRC_REAL.
                    alreadyReal = t.data != null && LodSample.src(t.data[idx * LodSample.W]) == LodSample.SRC_REAL;
                }
                if (alreadyReal) continue;
                int cx = (t.x0 + i * s) >> 4;
                LevelChunk chunk = loadedChunk(cx, cz);
                if (chunk == null) continue;
                // Marks the chunk so sweeps and chunk events do not queue it too; the capture here
                // runs regardless of the return value.
                markCaptured(cx, cz);
                long[] columns = LodCapture.capture(chunk, palette);
                // Runs apply synchronously on this worker, writing the chunk into every level it
                // belongs to, not only this tile.
                apply(cx, cz, columns);
                captured.incrementAndGet();
            }
        }
    }

    /**
     * Reads the column at the chunk's origin block in its level-0 tile; a real sample there means
     * the chunk is already in the data, from this session or a saved tile.
     */
    private boolean alreadyCapturedInLevel0(int cx, int cz) {
        int bx = cx << 4, bz = cz << 4;
        LodTile t = lookupTile(0, Math.floorDiv(bx, LodTile.N), Math.floorDiv(bz, LodTile.N));
        // A missing tile means not captured; no tile is created here.
        if (t == null) return false;
        int idx = (bz - t.z0) * LodTile.N + (bx - t.x0);
        synchronized (t) {
            return t.data != null && LodSample.src(t.data[idx * LodSample.W]) == LodSample.SRC_REAL;
        }
    }

    /** Queues a capture of a loaded chunk on the workers. */
    void capture(LevelChunk chunk) {
        // Returns only once the pool is shut down; between closing and shutdown the job is still
        // offered.
        if (closing && workers.isShutdown()) return;
        int cx = chunk.m_7697_().f_45578_, cz = chunk.m_7697_().f_45579_;
        // The mark is taken before queueing, so two callers for the same chunk queue it once.
        if (!markCaptured(cx, cz)) return;
        // bounded: overflowing captures are skipped and may be picked up later
        if (pendingCaptures.incrementAndGet() > MAX_PENDING_CAPTURES) {
            // Rolls back both the counter and the mark, so a later sweep can pick the chunk up.
            pendingCaptures.decrementAndGet();
            unmarkCaptured(cx, cz);
            skippedCaptures.incrementAndGet();
            return;
        }
        try {
            // Runs behind jobs with lower values, such as flushes at -20000 and the urgent build
            // passes from -5000 up, and ahead of background builds above -500.
            workers.execute(new Job(-500) {
                @Override public void run() {
                    try {
                        // The chunk may have been captured meanwhile by captureLoaded; then the
                        // job only releases its count.
                        if (alreadyCapturedInLevel0(cx, cz)) return;
                        long[] columns = LodCapture.capture(chunk, palette);
                        apply(cx, cz, columns);
                        captured.incrementAndGet();
                    } catch (Throwable t) {
                        // A failed capture is unmarked so the chunk can be captured again later.
                        unmarkCaptured(cx, cz);
                        Initializer.LOGGER.debug("ReFine LOD: capture failed", t);
                    } finally {
                        pendingCaptures.decrementAndGet();
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            // Rejected after shutdown: undo the count and the mark.
            pendingCaptures.decrementAndGet();
            unmarkCaptured(cx, cz);
        }
    }

    /** Dev switch: coarse levels copy single samples instead of downsampling. */
    private static final boolean CORNER_SAMPLES =
            Boolean.getBoolean("refine.dev.lodCornerSamples");

    /** Writes a column snapshot into every level slot it belongs to — worker. */
    private void apply(int cx, int cz, long[] columns) {
        // Chunk origin in block coordinates.
        int bx = cx << 4, bz = cz << 4;
        for (int level = MIN_LEVEL; level <= MAX_LEVEL; level++) {
            // Levels up to 4 (spacing 16 or less) take samples from every chunk; coarser levels
            // only from chunks whose origin lies on their grid, e.g. level 6 (spacing 64) takes
            // the chunk at x 128 but not the one at x 144.
            int s = 1 << level, start;
            if (s <= 16) start = 0;
            else if (Math.floorMod(bx, s) == 0 && Math.floorMod(bz, s) == 0) start = 0;
            else continue;
            // Tile width in blocks at this level.
            int size = LodTile.N << level;
            // Column stride inside the chunk, capped at 16, so levels 4 and up visit only the
            // chunk's origin column.
            int step = Math.min(s, 16);
            // the tile covering this chunk's origin
            int tx = Math.floorDiv(bx, size), tz = Math.floorDiv(bz, size);
            // Creates the tile if needed; its monitor then guards the data against concurrent
            // builds and captures.
            LodTile t = tile(level, tx, tz);
            synchronized (t) {
                if (!isCurrent(t.key, t)) continue; // evicted meanwhile
                // Loads saved samples before writing, so captured columns merge into them instead
                // of replacing the tile.
                ensureLoaded(t);
                boolean changed = false;
                for (int lz = start; lz < 16; lz += step) {
                    for (int lx = start; lx < 16; lx += step) {
                        // Column index inside the tile is the offset from the tile origin shifted
                        // by level: level 2, x0 0, bx 48, lx 4 gives (48 + 4 - 0) >> 2 = 13.
                        int i = bx + lx - t.x0 >> level;
                        int j = bz + lz - t.z0 >> level;
                        int dst = j * LodTile.N + i;
                        // Finest levels copy known columns 1:1; coarser
                        // levels downsample the captured columns.
                        if (step == 1 || CORNER_SAMPLES) {
                            // Index into the chunk's 16 by 16 snapshot, z-major: lz * 16 + lx.
                            int c = lz << 4 | lx;
                            // Unknown captured columns never overwrite tile data; copy reports
                            // whether anything changed.
                            if (!LodSample.unknown(columns, c)
                                    && LodSample.copy(columns, c, t.data, dst)) changed = true;
                        } else if (LodSample.downsample(columns, lx, lz, step, t.data, dst)) {
                            changed = true;
                        }
                    }
                }
                // Only a real change marks the tile for saving and bumps version, so recapturing
                // identical terrain causes no rebuild.
                if (changed) {
                    t.diskDirty = true;
                    t.version++; // mesh must rebuild
                }
            }
        }
    }

    // ---------- build jobs (workers) ----------

    private void schedule(LodTile t, double priority) {
        // Both flags are set before execute, so the scheduler does not pick the tile twice; build
        // or upload releases them.
        t.queued = true;
        queuedBuilds.incrementAndGet();
        try {
            workers.execute(new Job(priority) {
                @Override public void run() {
                    build(t);
                }
            });
        } catch (RejectedExecutionException e) {
            // Rejected after shutdown: release the slot straight away.
            t.queued = false;
            queuedBuilds.decrementAndGet();
        }
    }

    private void build(LodTile t) {
        // Tracks whether the result reached the queue; while false, the finally releases the slot
        // here.
        boolean published = false;
        try {
            // Gives up early when closing, when the tile is no longer wanted, or when results is
            // full and a mesh could not be published.
            if (closing || !t.wanted || results.remainingCapacity() == 0) return;
            // Fine levels 0 to 2 first pull in columns from chunks that are loaded right now.
            if (t.level <= 2) captureLoaded(t);
            if (closing || !t.wanted || results.remainingCapacity() == 0) return;
            IntArrayList missing = null;
            long[] snapshot;
            int version;
            synchronized (t) {
                ensureLoaded(t);
                // Captures may have filled every column since the tile was loaded.
                if (!t.genComplete && !hasUnknown(t.data)) t.genComplete = true;
                // Version is read under the same lock as the data, so the snapshot and its version
                // match.
                version = t.version;
                if (!t.genComplete && generator != null) {
                    missing = new IntArrayList();
                    // Collects the indices of unknown columns to generate.
                    for (int i = 0; i < 1024; i++) {
                        if (LodSample.unknown(t.data, i)) missing.add(i);
                    }
                }
                // Complete tiles are snapshotted now. Incomplete tiles generate
                // into a private array first and are snapshotted after merging
                // under the tile lock.
                snapshot = missing == null ? t.data.clone() : null;
            }
            // Generation runs outside the tile lock so captures can keep writing; results go to a
            // private array, one LodSample.W slot per missing column.
            if (missing != null) {
                long[] generated = new long[missing.size() * LodSample.W];
                BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
                LodSample.Column column = new LodSample.Column();
                int s = t.spacing();
                for (int k = 0; k < missing.size(); k++) {
                    // Checks for cancellation every 32 samples, whenever k & 31 is 0.
                    if ((k & 31) == 0 && (closing || !t.wanted)) return;
                    int idx = missing.getInt(k);
                    // Column index to world position: idx % N is x and idx / N is z, each scaled
                    // by the spacing from the tile origin.
                    generator.sample(t.x0 + idx % LodTile.N * s,
                            t.z0 + idx / LodTile.N * s, s, pos, column);
                    column.write(generated, k);
                }
                genSamples.addAndGet(missing.size());
                GEN_SAMPLES_TOTAL.addAndGet(missing.size());
                synchronized (t) {
                    // samples captured meanwhile are not overwritten
                    for (int k = 0; k < missing.size(); k++) {
                        int idx = missing.getInt(k);
                        if (LodSample.unknown(t.data, idx)) {
                            LodSample.copy(generated, k, t.data, idx);
                        }
                    }
                    // The weather pass runs under the lock on the merged data, for the columns
                    // listed in missing.
                    generator.weather(t.data, missing, s);
                    t.genComplete = true;
                    t.diskDirty = true;
                    // Version is read again after merging, since captures may have bumped it
                    // during generation.
                    version = t.version;
                    snapshot = t.data.clone();
                }
            }
            if (closing || !t.wanted || results.remainingCapacity() == 0) return;
            // Material generation read before meshing; upload drops the mesh if the generation
            // moved on meanwhile.
            int materials = LodMaterials.generation();
            // Meshes the private snapshot rather than live data, so captures are not blocked while
            // meshing.
            LodMesher.Mesh mesh = LodMesher.build(snapshot, t.level, level.m_141937_(), this.materials);
            if (closing) {
                // Closing began during meshing; the native mesh is freed here because it will
                // never be published.
                mesh.free();
                return;
            }
            // Publishing under the results lock pairs with close setting closing under the same
            // lock: after that point nothing enters results, and close drains what is already
            // there.
            synchronized (results) {
                if (!closing) {
                    // complete comes from the snapshot, so a mesh built from partly unknown data
                    // stays marked incomplete.
                    published = results.offer(new Result(t, version, mesh, !hasUnknown(snapshot),
                            materials));
                }
            }
            // A full queue drops the mesh; the tile gets scheduled again later.
            if (!published) mesh.free();
        } catch (Throwable e) {
            // Failed builds back off instead of being retried every frame.
            t.retryAfterNs = System.nanoTime() + 5_000_000_000L;
            // Every failure sets a 5 s backoff, and scheduleBuilds skips the tile until then.
            if (!buildFailureReported) {
                buildFailureReported = true;
                Initializer.LOGGER.warn("ReFine LOD: tile build failed; retries throttled", e);
            }
        } finally {
            // After publishing, upload releases the slot once it has consumed the result.
            if (!published) {
                t.queued = false;
                queuedBuilds.decrementAndGet();
            }
        }
    }

    // ---------- flush & maintenance ----------

    private void flush(boolean all) {
        // One time reading for the whole pass, used for the 20 s unload check.
        long now = System.nanoTime();
        // Iterates a snapshot, so each tile monitor is taken without holding the map lock.
        for (LodTile t : tileSnapshot()) {
            synchronized (t) {
                if (t.diskDirty && t.data != null) {
                    // diskDirty is cleared only when save reports success, so a failed save is
                    // retried on the next flush.
                    if (store.save(t.level, t.tx, t.tz, t.data)) t.diskDirty = false;
                }
                // Partial flushes drop the samples of tiles unwanted for over 20 s, provided they
                // are saved and not queued.
                if (!all && t.data != null && !t.diskDirty && !t.wanted && !t.queued
                        && now - t.lastWantedNs > 20_000_000_000L) {
                    t.data = null; // saved; reloads from disk when wanted again
                }
                // reap empty tiles: memory stays bounded by the rendered set
                // instead of everything ever visited
                if (!all && t.data == null && !t.wanted && !t.queued && !t.inMeshed) {
                    // A tile leaves the registry only when it has no data and is neither wanted,
                    // queued nor meshed; flush(true) at close removes nothing.
                    removeTile(t.key, t);
                }
            }
        }
    }

    // ---------- frame ----------

    /** A mesh to draw and the area it stands in for, with its camera-relative bounds. */
    private static final class Draw {
        /**
         * tile supplies the mesh; area is the tile whose footprint is drawn, which differs when a
         * parent or ancestor stands in for a child.
         */
        LodTile tile, area;
        /**
         * Camera-relative horizontal bounds, filled by cullVisible.
         */
        float x0, z0, x1, z1;
        void set(LodTile tile, LodTile area) { this.tile = tile; this.area = area; }
    }

    // reusable Draw wrappers: keeps the per-frame path allocation-free
    private final ArrayList<Draw> drawPool = new ArrayList<>();
    /**
     * Draw wrappers taken from drawPool since the last buildDraws.
     */
    private int drawsUsed;
    /**
     * Set by uploads, frees and selections; the next draw rebuilds the draw list.
     */
    private boolean drawsDirty = true;
    /**
     * Bumped together with drawsDirty; cull results are reused only while it is unchanged.
     */
    private long drawsVersion;
    /**
     * Bumped on each select; a change forces the unready set to be rescanned.
     */
    private long selectionVersion;

    /**
     * Two native longs allocated once for the class: the vertex buffer handle and its offset, as
     * passed to nvkCmdBindVertexBuffers.
     */
    private static final long VERTEX_BINDING = MemoryUtil.nmemCalloc(2, Long.BYTES);

    /**
     * Per-frame upkeep (uploads, sweeps, scheduling, flushes) followed by the
     * opaque LOD draw.
     */
    void frame(Matrix4f modelView, Matrix4f projection, double camX, double camY, double camZ) {
        // Advanced before any upkeep, so uploads, frees and draws this frame share one number.
        frame++;
        SectionTimes.begin(SectionTimes.LOD_HOUSE);
        // Read once and passed to draw.
        int distance = LodSystem.distanceBlocks();
        // Gives the arena the current frame number before uploads and frees are handled.
        arena.collect(frame);
        // Uploads run before scheduling, so tiles meshed this frame already show a mesh version to
        // the scheduler.
        upload();
        // Sweeps every 20th frame.
        if (frame % 20 == 0) sweepLoadedChunks(camX, camZ);
        scheduleBuilds();
        if (System.nanoTime() - lastFlushNs > 15_000_000_000L) {
            lastFlushNs = System.nanoTime();
            submitFlush(); // disk writes must not stall the render thread
        }
        // Unused meshes are collected every 60th frame.
        if (frame % 60 == 0) collect();
        stats();
        SectionTimes.end(SectionTimes.LOD_HOUSE);

        GraphicsPipeline pipeline = LodGpu.pipeline();
        // A missing pipeline is an error here, whereas water() just returns.
        if (pipeline == null) throw new IllegalStateException("LOD pipeline unavailable");
        draw(pipeline, modelView, projection, camX, camY, camZ, distance);
    }

    /**
     * Refreshes the occlusion mask and, when the view changed enough, the
     * render set, then updates the fog distance. Returns false when the mask
     * could not be updated.
     */
    boolean prepareView(double camX, double camY, double camZ, int rd) {
        int distance = LodSystem.distanceBlocks();
        // When the mask update fails, returns false without touching the selection or fog.
        if (!refreshMask(camX, camZ, rd)) return false;
        // Horizontal moves over 12 blocks or vertical moves over 24 trigger a reselection: x from
        // 100 to 113 does, 100 to 111 does not.
        boolean moved = Double.isNaN(selX)
                || Math.abs(camX - selX) > 12 || Math.abs(camZ - selZ) > 12
                || Math.abs(camY - selY) > 24;
        // Option changes, a new render distance or 200 frames since the last selection also
        // reselect.
        if (moved || distance != selDistance || LodSystem.quality != selQuality
                || rd != selRd || frame - selFrame > 200
                || LodSystem.devGeneration != selDev) {
            select(camX, camY, camZ, distance, rd);
        }
        // Fog distance is updated on every call, even without a reselection.
        updateVisibleDistance(rd, distance, camX, camZ);
        return true;
    }

    private boolean refreshMask(double camX, double camZ, int rd) {
        // Arithmetic shift rounds negatives down, e.g. block -1 gives chunk -1.
        int camCX = Mth.m_14107_(camX) >> 4, camCZ = Mth.m_14107_(camZ) >> 4;
        return LodGpu.updateMask(level, camCX, camCZ, rd);
    }

    private void upload() {
        // Drain by time as well as byte size; three or more pending meshes
        // double the time budget.
        long bytes = 0;
        int count = 0;
        long start = System.nanoTime();
        // Polls until the byte, count or time budget ends the loop or the queue runs dry.
        long timeBudgetNs = results.size() > 2 ? 2_000_000L : 1_000_000L;
        Result r;
        // The time check lets the first result through, and the byte check runs before each poll:
        // a 3 MiB mesh followed by a 2 MiB one both go up, 5 MiB in total.
        while (bytes < UPLOAD_BUDGET_BYTES && count < MAX_UPLOADS_PER_FRAME
                && (count == 0 || System.nanoTime() - start < timeBudgetNs)
                && (r = results.poll()) != null) {
            LodTile t = r.tile;
            LodMesher.Mesh m = r.mesh;
            try {
                // Counted before the stale check, so rejected results use the per-frame quota too.
                count++;
                // stale builds must NOT replace the live mesh with an older
                // one (same samples rebuilt for new materials do); a mesh built
                // for another material generation is equally unusable.
                if (r.version <= t.meshVersion && r.materials == t.meshMaterials || !t.wanted
                        || r.materials != LodMaterials.generation()) continue;
                // From here on, the tile's draws change.
                drawsDirty = true;
                drawsVersion++;
                // Completeness before the replacement, so noteMeshChanged can detect a change.
                boolean wasComplete = t.meshVersion > 0 && t.meshComplete;
                // Old slices are freed before new ones are uploaded; gpuBytes goes down, then up.
                freeMesh(t);
                // An empty mesh leaves vertices null after freeMesh; buildDraws treats a complete
                // empty mesh as nothing to draw.
                if (m.vertexCount > 0) {
                    int size = m.vertexCount * LodMesher.VERTEX_SIZE;
                    // Each level and kind has its own arena group, so a page only holds meshes of
                    // one kind and level.
                    t.vertices = arena.upload(terrainGroup(t.level), m.vertices, m.vertexCount);
                    t.vertexCount = m.vertexCount;
                    // plantStart splits the terrain slice: terrain runs up to it and plants from
                    // it to vertexCount; faceStart splits the terrain part by face.
                    t.plantStart = m.plantStart;
                    t.faceStart = m.faceStart;
                    gpuBytes += size;
                    bytes += size;
                }
                if (m.waterCount > 0) {
                    int size = m.waterCount * LodMesher.VERTEX_SIZE;
                    t.water = arena.upload(waterGroup(t.level), m.water, m.waterCount);
                    t.waterCount = m.waterCount;
                    gpuBytes += size;
                    bytes += size;
                }
                t.minY = m.minY;
                t.maxY = m.maxY;
                // At least 1, so a tile whose version is still 0 counts as meshed.
                t.meshVersion = Math.max(1, r.version);
                t.meshMaterials = r.materials;
                t.meshComplete = r.complete;
                // Counts as drawn now, so collect does not free a mesh that was just uploaded.
                t.lastDrawFrame = frame;
                t.lastUploadNs = System.nanoTime();
                noteMeshChanged(t, wasComplete);
                // inMeshed keeps each tile in meshed once; collect and close free from that list.
                if (!t.inMeshed) {
                    t.inMeshed = true;
                    meshed.add(t);
                }
            } finally {
                // Release the native mesh and the scheduler slot on every outcome.
                m.free();
                t.queued = false;
                queuedBuilds.decrementAndGet();
            }
        }
        // One submit per frame covers every upload made in this loop.
        if (count > 0) UploadManager.INSTANCE.submitUploads();
    }

    /** One arena group per level and kind: terrain even, water odd. */
    private static int terrainGroup(int level) { return level * 2; }

    private static int waterGroup(int level) { return level * 2 + 1; }

    /**
     * Marks draws dirty even when nothing was allocated.
     */
    private void freeMesh(LodTile t) {
        drawsDirty = true;
        drawsVersion++;
        if (t.vertices != null) {
            // The slice is returned to the arena together with the current frame.
            arena.free(t.vertices, frame);
            gpuBytes -= (long) t.vertexCount * LodMesher.VERTEX_SIZE;
            t.vertices = null;
        }
        if (t.water != null) {
            arena.free(t.water, frame);
            gpuBytes -= (long) t.waterCount * LodMesher.VERTEX_SIZE;
            t.water = null;
        }
        // Counts and completeness are reset; meshVersion is left to callers: collect zeroes it and
        // upload overwrites it.
        t.vertexCount = 0;
        t.waterCount = 0;
        t.meshComplete = false;
    }

    // ---------- render set selection ----------

    private boolean stale(LodTile t) {
        // Stale when samples changed after the mesh was built, or when the material generation
        // moved on.
        return t.meshVersion < t.version || t.meshMaterials != LodMaterials.generation();
    }

    /** Holds the fog distance back to the nearest desired tile that nothing covers yet. */
    private void updateVisibleDistance(int rd, int distance, double camX, double camZ) {
        long now = System.nanoTime();
        long lost = LodGpu.coverageLostVersion();
        // Rescans when the selection changed, coverage was lost, a mesh change zeroed
        // unreadyNextNs, or every 400 ms while anything is still unready.
        if (unreadySelection != selectionVersion || unreadyLost != lost
                || unreadyNextNs == 0 || (!unready.isEmpty() && now >= unreadyNextNs)) {
            rebuildUnready(now, lost);
        }
        // Starts at the full LOD distance and clamps to the nearest unready tile: distance 2048
        // with an unready tile 700 blocks away gives 700.
        float target = distance;
        for (int i = 0, n = unready.size(); i < n; i++) {
            target = Math.min(target, (float) unready.get(i).distanceTo(camX, camZ));
        }
        // The render distance in blocks goes along with the target.
        fogDistance.update(target, rd * 16f, now);
    }

    /**
     * Desired tiles that nothing covers yet; each has inUnready set while it is listed.
     */
    private final ArrayList<LodTile> unready = new ArrayList<>();
    /** Rescan interval of the unready set when nothing else triggers a rescan. */
    private static final long UNREADY_INTERVAL_NS = 400_000_000L;
    /**
     * Inputs of the last rescan plus counters for describe.
     */
    private long unreadySelection = -1, unreadyLost = -1, unreadyNextNs, unreadyRebuilds,
            unreadyScanned, unreadyAdded;

    private void rebuildUnready(long now, long lost) {
        // Flags are cleared before the list, so no tile stays flagged.
        for (int i = 0, n = unready.size(); i < n; i++) unready.get(i).inUnready = false;
        unready.clear();
        unreadyRebuilds++;
        unreadyScanned += desired.size();
        unreadyNextNs = now + UNREADY_INTERVAL_NS;
        unreadySelection = selectionVersion;
        unreadyLost = lost;
        for (LodTile t : desired) if (needsCoverage(t)) addUnready(t);
    }

    /**
     * True when nothing covers the tile yet: no own mesh, no mask coverage,
     * no ready parent or ancestor and, above level 0, no four ready children.
     */
    private boolean needsCoverage(LodTile t) {
        // The tile's own mesh covers it when the mesh is complete, even if empty, or when it has
        // vertices.
        if (t.meshVersion > 0 && (t.meshComplete || t.vertices != null)) return false;
        // An area fully under the occlusion mask needs nothing from LOD.
        if (LodGpu.fullyCovered(t.x0, t.z0, t.x0 + t.size, t.z0 + t.size)) return false;
        LodTile parent = lookupTile(t.level + 1, Math.floorDiv(t.tx, 2), Math.floorDiv(t.tz, 2));
        // A parent with vertices counts even when its mesh is incomplete.
        if (parent != null && parent.vertices != null && parent.meshVersion > 0) return false;
        if (readyAncestor(t) != null) return false;
        // Above level 0, all four children must be meshed and either have vertices or be complete;
        // one missing child leaves the tile uncovered.
        if (t.level > 0) {
            for (int j = 0; j < 2; j++) for (int i = 0; i < 2; i++) {
                LodTile c = lookupTile(t.level - 1, t.tx * 2 + i, t.tz * 2 + j);
                if (c == null || c.meshVersion == 0 || c.vertices == null && !c.meshComplete) return true;
            }
            return false;
        }
        return true;
    }

    private void addUnready(LodTile t) {
        // inUnready keeps each tile in the list only once.
        if (!t.inUnready) { t.inUnready = true; unready.add(t); unreadyAdded++; }
    }

    /**
     * Keeps the unready set in step with a changed mesh: desired tiles are
     * added directly, otherwise a completeness change forces a rescan.
     */
    private void noteMeshChanged(LodTile t, boolean wasComplete) {
        if (t.desired) {
            // A listed tile that became covered is not removed in place; zeroing unreadyNextNs
            // forces a rescan on the next update.
            if (!t.inUnready && needsCoverage(t)) addUnready(t);
            else if (t.inUnready && !needsCoverage(t)) unreadyNextNs = 0;
        } else if (wasComplete != t.meshComplete) {
            // A change in the completeness of a non-desired tile can change what covers its
            // children or parents, so it also forces a rescan.
            unreadyNextNs = 0;
        }
    }

    /**
     * Delegates to LodFogDistance with the vanilla value.
     */
    float fogDistance(float vanilla) {
        return fogDistance.distance(vanilla);
    }

    private void select(double camX, double camY, double camZ, int distance, int rd) {
        // Records the inputs that prepareView compares on later calls.
        selX = camX;
        selY = camY;
        selZ = camZ;
        selDistance = distance;
        selQuality = LodSystem.quality;
        selRd = rd;
        selDev = LodSystem.devGeneration;
        selFrame = frame;
        drawsDirty = true;
        drawsVersion++;
        selectionVersion++;
        // Old fallback parents lose their wanted flag first; those still needed get it back below.
        for (LodTile t : fallback) t.wanted = false;
        fallback.clear();

        // The dev ring count, when positive, replaces the quality-derived k.
        double k = LodSystem.devRings > 0 ? LodSystem.devRings : detailRings(LodSystem.quality);
        // Non-negative dev margin: explicit clearance over the render distance.
        // Otherwise the quality ring, at least four chunks past it.
        double near = LodSystem.devNearMargin >= 0
                ? rd * 16.0 + LodSystem.devNearMargin
                : Math.max(nearRing(rd, LodSystem.quality), rd * 16.0 + 64.0);
        // Camera altitude above y=128 counts as extra distance for coarse tiles.
        double lift = Math.max(0.0, camY - 128.0) * 0.5;
        // Fills the spare list so desired stays intact until the flags are swapped.
        ArrayList<LodTile> next = spareDesired;
        next.clear();

        // root tiles overlapping the square around the camera
        int rootSize = LodTile.N << MAX_LEVEL;
        // Root tiles cover the square of half-width distance around the camera; floorDiv keeps
        // negative coordinates in the right tile.
        int rx0 = Math.floorDiv((int) Math.floor(camX) - distance, rootSize);
        int rx1 = Math.floorDiv((int) Math.floor(camX) + distance, rootSize);
        int rz0 = Math.floorDiv((int) Math.floor(camZ) - distance, rootSize);
        int rz1 = Math.floorDiv((int) Math.floor(camZ) + distance, rootSize);
        for (int tz = rz0; tz <= rz1; tz++) for (int tx = rx0; tx <= rx1; tx++) {
            visit(next, MAX_LEVEL, tx, tz, camX, camZ, distance, k, near, lift);
        }
        // Replace flags in place: most desired tiles survive a reselection.
        long now = System.nanoTime();
        // Flags of the old set are cleared and those of the new set raised; tiles dropping out get
        // lastWantedNs now, which starts flush's 20 s unload clock.
        for (LodTile t : desired) { t.wanted = false; t.desired = false; }
        for (LodTile t : next) { t.wanted = true; t.desired = true; t.lastWantedNs = now; }
        for (LodTile t : desired) if (!t.wanted) t.lastWantedNs = now;
        // Sorted near to far, which scheduling, fallback distances and draws rely on.
        next.sort((a, b) -> Double.compare(a.distance, b.distance));
        // the two lists swap roles so selections don't allocate
        spareDesired = desired;
        desired = next;

        // Parent closure for desired tiles: up to COVER_LEVELS parents, and
        // always up to level 5. Below level 3 only the first parent of an
        // incomplete tile is kept.
        LongOpenHashSet parents = parentKeys;
        parents.clear();
        for (LodTile t : next) {
            // Whether this tile's own mesh is complete decides if its direct parent below level 3
            // is kept.
            boolean complete = t.meshVersion > 0 && t.meshComplete;
            int up = 0;
            LodTile c = t;
            // Walks up at least COVER_LEVELS parents and on to level 5: a level-0 tile visits
            // parents 1 to 5, a level-4 tile 5 to 7, a level-6 tile 7 and 8.
            while (c.level < MAX_LEVEL && (up < COVER_LEVELS || c.level < 5)) {
                // tile() creates missing parents, so every fallback parent is registered.
                LodTile p = tile(c.level + 1, Math.floorDiv(c.tx, 2), Math.floorDiv(c.tz, 2));
                // Parents at level 3 and up are always kept; lower ones only as the direct parent
                // of a tile without a complete mesh. Since next is sorted, the nearest child's
                // distance wins.
                if ((p.level >= 3 || !complete && up == 0) && parents.add(p.key)) {
                    p.wanted = true;
                    p.lastWantedNs = now;
                    p.distance = t.distance;
                    fallback.add(p);
                }
                c = p;
                up++;
            }
        }
        fallback.sort((a, b) -> Double.compare(a.distance, b.distance));
    }

    /** Detail rings per quality setting. */
    static double detailRings(int quality) {
        // Quality 0 or less gives 1.5 rings, 1 gives 2, and anything higher gives 3.
        return quality <= 0 ? 1.5 : quality == 1 ? 2.0 : 3.0;
    }

    static double nearRing(int renderDistance, int quality) {
        // quality 0/1/2: 1/2/4-chunk margin over the render distance
        return renderDistance * 16.0 + (quality <= 0 ? 16 : quality == 1 ? 32 : 64);
    }

    static double splitDistance(int level, double near, double k) {
        // A tile of this level splits closer than near + k * 32 * (2^level - 2): near 256, k 2,
        // level 3 gives 256 + 2 * 32 * 6 = 640; level 1 gives exactly near.
        return near + k * 32.0 * ((1 << level) - 2);
    }

    private void visit(ArrayList<LodTile> out, int level, int tx, int tz,
                       double camX, double camZ, int distance, double k, double near, double lift) {
        int size = LodTile.N << level;
        // Doubles avoid int overflow in tx * size for far tiles.
        double x0 = tx * (double) size, z0 = tz * (double) size;
        // Distance from the camera to the nearest point of the tile, 0 inside it: camera at x 10
        // and a tile spanning 64..128 gives dx 54.
        double dx = Math.max(0, Math.max(x0 - camX, camX - (x0 + size)));
        double dz = Math.max(0, Math.max(z0 - camZ, camZ - (z0 + size)));
        double d = Math.sqrt(dx * dx + dz * dz);
        if (d > distance) return; // beyond the LOD distance
        if (level > 0) {
            double splitDist = splitDistance(level, near, k);
            // Hysteresis of 2 << level blocks keeps tiles from flipping
            // between split and merged at the boundary.
            LodTile existing = lookupTile(level, tx, tz);
            // The band is 2 << level blocks, e.g. 16 blocks at level 3.
            double hyst = 2 << level;
            // A desired, meshed tile must come closer to split, so it stays merged; a tile that is
            // not desired splits earlier, so it stays split. Desired tiles without a mesh get no
            // shift.
            if (existing != null && existing.desired && existing.meshVersion > 0) splitDist -= hyst;
            else if (existing == null || !existing.desired) splitDist += hyst;
            // Altitude lift only above level 2 and beyond the level-2 ring.
            double effDist = level <= 2 || d < splitDistance(2, near, k)
                    ? d : Math.sqrt(d * d + lift * lift);
            // Recurses into the four children; the tile itself is not added.
            if (effDist < splitDist) {
                for (int j = 0; j < 2; j++) for (int i = 0; i < 2; i++) {
                    visit(out, level - 1, tx * 2 + i, tz * 2 + j, camX, camZ, distance, k, near, lift);
                }
                return;
            }
        }
        // Leaf: registers the tile and records its distance for sorting and scheduling.
        LodTile t = tile(level, tx, tz);
        t.distance = d;
        out.add(t);
    }

    // ---------- scheduling ----------

    private void scheduleBuilds() {
        if (closing) return;
        // Clamped at zero, so a negative counter never inflates the budget.
        int inFlight = Math.max(0, queuedBuilds.get());
        // Room is left for in-flight builds in both the job cap and the results queue: 6 in flight
        // with 32 free results gives min(24 - 6, 32 - 6) = 18.
        int budget = Math.min(MAX_QUEUED - inFlight, results.remainingCapacity() - inFlight);
        if (budget <= 0) return;
        // background work gets a smaller share than the urgent passes
        int nonUrgentBudget = Math.min(budget, Math.max(0, 12 - inFlight));
        long now = System.nanoTime();

        // Stale coarse tiles up to 256 blocks past the render distance count as near for refresh.
        double nearPriorityDist = selRd * 16.0 + 256.0;
        // Start of the 128-block band inside the render edge, used for fine tiles under the mask.
        double edge = selRd * 16.0 - 128.0;
        // unmeshed fine tiles not hidden by vanilla terrain
        for (LodTile t : desired) {
            if (budget <= 0) break;
            // Priority is -5000 plus 256 per level plus a quarter of the distance: level 1 at 400
            // blocks gives -5000 + 256 + 100 = -4644.
            if (t.meshVersion == 0 && t.level <= 2 && !t.queued && now >= t.retryAfterNs
                    && !LodGpu.fullyCovered(t.x0, t.z0, t.x0 + t.size, t.z0 + t.size)) {
                schedule(t, -5000 + t.level * 256 + t.distance * 0.25);
                budget--;
            }
        }
        // unmeshed level-0 tiles in the belt just past the render distance
        double standInDist = selRd * 16.0 + 64.0;
        for (LodTile t : desired) {
            if (budget <= 0) break;
            if (t.meshVersion == 0 && t.level == 0 && t.distance <= standInDist && !t.queued
                    && now >= t.retryAfterNs) {
                // -4000 plus a quarter of the distance, ahead of every background pass.
                schedule(t, -4000 + t.distance * 0.25);
                budget--;
            }
        }
        // unmeshed fallback parents
        for (LodTile t : fallback) {
            if (budget <= 0) break;
            if (t.meshVersion == 0 && !t.queued && now >= t.retryAfterNs
                    && !LodGpu.fullyCovered(t.x0, t.z0, t.x0 + t.size, t.z0 + t.size)) {
                // Coarser parents come first: level 5 at 800 blocks gives -3000 - 500 + 80 =
                // -3420.
                schedule(t, -3000 - t.level * 100 + t.distance * 0.1);
                budget--;
            }
        }
        // Urgent passes may have used budget; non-urgent passes never exceed what is left.
        nonUrgentBudget = Math.min(nonUrgentBudget, budget);

        // background fill: the remaining unmeshed visible tiles
        for (LodTile t : desired) {
            if (nonUrgentBudget <= 0) break;
            if (t.meshVersion == 0 && !t.queued && now >= t.retryAfterNs
                    && !LodGpu.fullyCovered(t.x0, t.z0, t.x0 + t.size, t.z0 + t.size)) {
                // -2000 plus a quarter of the distance plus 64 per level, so near fine tiles go
                // first.
                schedule(t, -2000 + t.distance * 0.25 + t.level * 64);
                budget--; nonUrgentBudget--;
            }
        }
        // unmeshed fine tiles under vanilla terrain, near the camera or the
        // render-distance edge
        for (LodTile t : desired) {
            if (nonUrgentBudget <= 0) break;
            // Only fine tiles within 64 blocks or past the edge line are built while under the
            // mask.
            if (t.meshVersion == 0 && t.level <= 1 && !t.queued && now >= t.retryAfterNs
                    && (t.distance >= edge || t.distance <= 64)
                    && LodGpu.fullyCovered(t.x0, t.z0, t.x0 + t.size, t.z0 + t.size)) {
                // Ordered by distance from the render edge: rd 12 (edge 192 blocks) at level 0 and
                // 180 blocks gives -1000 + 6 = -994.
                schedule(t, -1000 + t.level * 128 + Math.abs(t.distance - selRd * 16) * 0.5);
                budget--; nonUrgentBudget--;
            }
        }
        // stale visible tiles that are fine or near; complete coarser meshes
        // wait out a cooldown since their last upload
        long refreshCooldownNs = 1_500_000_000L;
        for (LodTile t : desired) {
            if (budget <= 0) break;
            // Levels 0 and 1 refresh at once; complete coarser meshes wait 1.5 s after their last
            // upload and also consume non-urgent budget.
            if (t.meshVersion > 0 && (t.level <= 2 || t.distance <= nearPriorityDist) && !t.queued
                    && stale(t) && now >= t.retryAfterNs
                    && (t.level <= 1 || !t.meshComplete
                        || now - t.lastUploadNs >= refreshCooldownNs)
                    && !LodGpu.fullyCovered(t.x0, t.z0, t.x0 + t.size, t.z0 + t.size)
                    && (t.level <= 1 || nonUrgentBudget > 0)) {
                schedule(t, 100 + t.level * 128 + t.distance * 0.25);
                budget--;
                if (t.level > 1) nonUrgentBudget--;
            }
        }
        nonUrgentBudget = Math.min(nonUrgentBudget, budget);
        // stale fine tiles under vanilla terrain, near the camera or the edge
        for (LodTile t : desired) {
            if (nonUrgentBudget <= 0) break;
            if (t.meshVersion > 0 && t.level <= 1 && !t.queued && stale(t)
                    && now >= t.retryAfterNs
                    && (t.distance >= edge || t.distance <= 64)
                    && LodGpu.fullyCovered(t.x0, t.z0, t.x0 + t.size, t.z0 + t.size)) {
                // Same edge-distance ordering as the unmeshed pass, offset to 300.
                schedule(t, 300 + t.level * 128 + Math.abs(t.distance - selRd * 16) * 0.5);
                budget--;
                nonUrgentBudget--;
            }
        }
        // background refresh of all other stale visible tiles
        for (LodTile t : desired) {
            if (nonUrgentBudget <= 0) break;
            if (t.meshVersion > 0 && !t.queued && stale(t) && now >= t.retryAfterNs
                    && (t.level <= 1 || !t.meshComplete
                        || now - t.lastUploadNs >= refreshCooldownNs)
                    && !LodGpu.fullyCovered(t.x0, t.z0, t.x0 + t.size, t.z0 + t.size)) {
                // 1000 plus the full distance, so far stale tiles go last.
                schedule(t, 1000 + t.distance + t.level * 64);
                budget--;
                nonUrgentBudget--;
            }
        }
        for (LodTile t : fallback) {
            if (nonUrgentBudget <= 0) break;
            if (t.meshVersion > 0 && !t.queued && stale(t) && now >= t.retryAfterNs
                    && (!t.meshComplete || now - t.lastUploadNs >= refreshCooldownNs)
                    && !LodGpu.fullyCovered(t.x0, t.z0, t.x0 + t.size, t.z0 + t.size)) {
                // Stale fallback parents refresh last among the budgeted passes.
                schedule(t, 2000 + t.distance * 0.1);
                budget--;
                nonUrgentBudget--;
            }
        }
        // With an idle queue, a small trickle of stale tiles hidden by
        // vanilla terrain, farthest first.
        int idleBudget = Math.min(nonUrgentBudget, 2);
        if (workers.getQueue().isEmpty()) for (int i = desired.size() - 1;
                                               i >= 0 && idleBudget > 0; i--) {
            LodTile t = desired.get(i);
            if (!t.queued && stale(t) && now >= t.retryAfterNs
                    && LodGpu.fullyCovered(t.x0, t.z0, t.x0 + t.size, t.z0 + t.size)) {
                // 10000 minus distance, so the farthest of these runs first.
                schedule(t, 10000d - t.distance);
                idleBudget--;
            }
        }
    }

    private void submitFlush() {
        try {
            // -20000 places the flush well ahead of captures and the urgent build passes.
            workers.execute(new Job(-20000) {
                @Override public void run() {
                    // Partial flush: saves dirty tiles, and may unload data and reap tiles.
                    flush(false);
                }
            });
        } catch (RejectedExecutionException ignored) {
            // closing
        }
    }

    /** Frees meshes of unwanted tiles not drawn for 240 frames. */
    private void collect() {
        for (Iterator<LodTile> it = meshed.iterator(); it.hasNext(); ) {
            LodTile t = it.next();
            // Only tiles that are not wanted and have not been drawn for over 240 frames are
            // freed.
            if (!t.wanted && frame - t.lastDrawFrame > 240) {
                freeMesh(t);
                // meshVersion 0 marks the tile as unmeshed, so scheduling treats it as new when it
                // is wanted again.
                t.meshVersion = 0;
                t.lastUploadNs = 0;
                t.inMeshed = false;
                it.remove();
            }
        }
    }

    private void stats() { // ~1 Hz, purely diagnostic
        long now = System.nanoTime();
        if (now - statNs > 1_000_000_000L) {
            long s = genSamples.get();
            // Samples per second over the window: 50,000 samples in 1.25 s gives 40,000/s.
            genRate = (s - statSamples) * 1e9 / (now - statNs);
            statSamples = s;
            statNs = now;
        }
    }

    private void draw(GraphicsPipeline pipeline, Matrix4f modelView, Matrix4f projection,
                      double camX, double camY, double camZ, int distance) {
        SectionTimes.begin(SectionTimes.LOD_LIST);
        // Rebuilds when dirty; otherwise the dev switch rebuilds and compares.
        if (drawsDirty) buildDraws();
        else if (VERIFY_DRAWS) verifyDraws();
        SectionTimes.end(SectionTimes.LOD_LIST);
        // An empty draw list also clears visible, so water() draws nothing.
        if (draws.isEmpty()) {
            drawCount = 0;
            visible.clear();
            return;
        }
        // projection times modelView, written into the reused matrix.
        Matrix4f viewProjection = this.viewProjection.set(projection).mul(modelView);
        frustum.set(viewProjection, false);
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        boolean smoothLighting = Minecraft.m_91087_().f_91066_.m_232070_().m_231551_();
        // Passes fog range, shape and a 1 or 0 smooth-lighting flag to the LOD shader.
        LodGpu.setFog(fogStart, fogEnd, smoothLighting ? 1f : 0f, RenderSystem.getShaderFogShape().m_202324_());
        LodGpu.setMaskUniform(camX, camZ);
        colorFog();

        SectionTimes.begin(SectionTimes.LOD_CULL);
        // culling is reused while draws, coverage, camera and matrix are unchanged
        long coverage = LodGpu.coverageVersion();
        // Exact comparisons, so any camera movement culls again; the first frame always culls
        // because cullX is NaN.
        boolean same = cullDraws == drawsVersion && cullCoverage == coverage
                && cullX == camX && cullY == camY && cullZ == camZ
                && viewProjection.equals(cullMatrix);
        if (same && !VERIFY_DRAWS) {
            // A reused cull still marks every drawn mesh, which keeps collect from freeing it.
            for (int i = 0, n = draws.size(); i < n; i++) draws.get(i).tile.lastDrawFrame = frame;
        } else {
            cullVisible(camX, camY, camZ);
            // In verify mode, a cull that should have matched the cached one is counted when it
            // differs.
            if (same && VERIFY_DRAWS && !visible.equals(cullCheck)) verifyMismatches++;
            cullDraws = drawsVersion;
            cullCoverage = coverage;
            cullX = camX;
            cullY = camY;
            cullZ = camZ;
            cullMatrix.set(viewProjection);
            if (VERIFY_DRAWS) {
                cullCheck.clear();
                cullCheck.addAll(visible);
            }
        }
        SectionTimes.end(SectionTimes.LOD_CULL);
        drawCount = visible.size();
        // Records that visible was culled this frame; water() draws only then.
        waterFrame = frame;
        Renderer renderer = Renderer.getInstance();
        // Nothing is recorded without a bound render pass and framebuffer; the LOD_SETUP timer
        // section stays open then.
        if (!visible.isEmpty() && renderer.getBoundRenderPass() != null
                && renderer.getBoundFramebufferRefine() != null) {
            SectionTimes.begin(SectionTimes.LOD_SETUP);
            recordDraws(pipeline, modelView, projection, camX, camY, camZ, false);
        }
    }

    // last culling inputs
    private long cullDraws = -1;
    /**
     * Coverage version seen by the last cull.
     */
    private long cullCoverage = -1;
    /**
     * NaN, so no camera matches before the first cull.
     */
    private double cullX = Double.NaN, cullY, cullZ;
    private final Matrix4f cullMatrix = new Matrix4f();
    private final Matrix4f viewProjection = new Matrix4f();
    private long fogColorFrame = Long.MIN_VALUE;
    private final ArrayList<Draw> cullCheck = new ArrayList<>();

    /** Frustum- and mask-culls the draw list into {@code visible}. */
    private void cullVisible(double camX, double camY, double camZ) {
        visible.clear();
        for (Draw d : draws) {
            LodTile t = d.tile;
            LodTile area = d.area;
            // Every listed mesh is marked drawn, even if it is culled below.
            t.lastDrawFrame = frame;
            float x0 = (float) (area.x0 - camX);
            float z0 = (float) (area.z0 - camZ);
            d.x0 = x0;
            d.z0 = z0;
            d.x1 = x0 + area.size;
            d.z1 = z0 + area.size;
            // Dropped when outside the frustum or when the area is fully under the mask.
            if (!frustum.testAab(d.x0, (float) (t.minY - camY), d.z0, d.x1, (float) (t.maxY - camY), d.z1)
                    || LodGpu.fullyCovered(area.x0, area.z0, area.x0 + area.size, area.z0 + area.size)) {
                continue;
            }
            visible.add(d);
        }
    }

    /** Frame whose opaque pass culled {@code visible}; water only draws in that frame. */
    private long waterFrame = -1;

    /**
     * Picks, per desired tile, what to draw: its own mesh, its four children,
     * a parent or ancestor clipped to the tile's area, or whatever children exist.
     */
    private void buildDraws() {
        // Resets the pool cursor, so wrappers from the last build are reused in order.
        drawsDirty = false;
        draws.clear();
        drawsUsed = 0;
        for (LodTile t : desired) {
            if (t.meshVersion > 0 && t.meshComplete && t.vertices == null) continue; // complete but empty
            if (t.meshVersion > 0 && t.meshComplete) {
                addDraw(t, t);
                continue;
            }
            // The direct parent decides below whether an incomplete own mesh is shown.
            LodTile parent = lookupTile(t.level + 1, Math.floorDiv(t.tx, 2), Math.floorDiv(t.tz, 2));
            boolean completeParent = parent != null && parent.vertices != null && parent.meshComplete;
            // An incomplete own mesh is drawn unless a parent with a complete, non-empty mesh
            // exists, which then wins further down.
            if (t.meshVersion > 0 && t.vertices != null && (t.meshComplete || !completeParent)) {
                addDraw(t, t);
                continue;
            }
            if (t.level > 0) {
                LodTile c00 = lookupTile(t.level - 1, t.tx * 2, t.tz * 2);
                LodTile c10 = lookupTile(t.level - 1, t.tx * 2 + 1, t.tz * 2);
                LodTile c01 = lookupTile(t.level - 1, t.tx * 2, t.tz * 2 + 1);
                LodTile c11 = lookupTile(t.level - 1, t.tx * 2 + 1, t.tz * 2 + 1);
                // All four children must be meshed and either have vertices or be complete and
                // empty; then the non-empty ones stand in.
                if (c00 != null && c00.meshVersion > 0 && (c00.vertices != null || c00.meshComplete)
                        && c10 != null && c10.meshVersion > 0 && (c10.vertices != null || c10.meshComplete)
                        && c01 != null && c01.meshVersion > 0 && (c01.vertices != null || c01.meshComplete)
                        && c11 != null && c11.meshVersion > 0 && (c11.vertices != null || c11.meshComplete)) {
                    if (c00.vertices != null) addDraw(c00, c00);
                    if (c10.vertices != null) addDraw(c10, c10);
                    if (c01.vertices != null) addDraw(c01, c01);
                    if (c11.vertices != null) addDraw(c11, c11);
                    continue;
                }
            }
            // The parent mesh, clipped to this tile's area.
            if (parent != null && parent.vertices != null && parent.meshVersion > 0) {
                addDraw(parent, t);
                continue;
            }
            // A complete ancestor within readyAncestor's range; an empty one means nothing needs
            // drawing here.
            LodTile ancestor = readyAncestor(t);
            if (ancestor != null) {
                if (ancestor.vertices != null) addDraw(ancestor, t);
                continue;
            }
            // Last resort: whatever children have vertices, which may leave gaps.
            if (t.level > 0) {
                for (int j = 0; j < 2; j++) for (int i = 0; i < 2; i++) {
                    LodTile c = lookupTile(t.level - 1, t.tx * 2 + i, t.tz * 2 + j);
                    if (c != null && c.vertices != null && c.meshVersion > 0) addDraw(c, c);
                }
            }
        }
        // Draws are ordered near to far by the distance of the mesh tile.
        draws.sort((a, b) -> Double.compare(a.tile.distance, b.tile.distance));
    }

    /** Dev check: rebuilds the cached draw list every frame and counts differences. */
    private static final boolean VERIFY_DRAWS = Boolean.getBoolean("refine.dev.verifyLodDraws");
    private long verifiedFrames;
    private long verifyMismatches;
    /**
     * Terrain covers vertices from 0 up to plantStart, plants from plantStart up to vertexCount,
     * and water from 0 up to waterCount.
     */
    private static final int RANGE_TERRAIN = 0;
    private static final int RANGE_PLANTS = 1;
    private static final int RANGE_WATER = 2;
    /**
     * Matches the layout of Vulkan's VkDrawIndexedIndirectCommand, five 32-bit fields.
     */
    private static final int COMMAND_STRIDE = 20; // bytes per indexed indirect command

    /**
     * Copies the tile and area pairs, rebuilds the list, and compares by identity and order.
     */
    private void verifyDraws() {
        int n = draws.size();
        LodTile[] cached = new LodTile[2 * n];
        for (int i = 0; i < n; i++) {
            cached[2 * i] = draws.get(i).tile;
            cached[2 * i + 1] = draws.get(i).area;
        }
        buildDraws();
        boolean same = draws.size() == n;
        for (int i = 0; same && i < n; i++) {
            same = cached[2 * i] == draws.get(i).tile && cached[2 * i + 1] == draws.get(i).area;
        }
        if (!same) verifyMismatches++;
        // Logs a summary every 2000 verified frames.
        if (++verifiedFrames % 2000 == 0) {
            Initializer.LOGGER.info("REFINE_VERIFY lodDraws frames={} mismatches={} draws={}",
                    verifiedFrames, verifyMismatches, n);
        }
    }

    private void recordDraws(GraphicsPipeline pipeline, Matrix4f modelView, Matrix4f projection,
                             double camX, double camY, double camZ, boolean water) {
        Renderer renderer = Renderer.getInstance();
        AutoIndexBuffer quads = Renderer.getDrawer().getQuadsIndexBuffer();
        // The largest count sizes the shared quad index buffer, capped at DRAW_VERTICES since
        // commands are split at that size.
        int maxVertices = 0;
        for (Draw d : visible) {
            maxVertices = Math.max(maxVertices, water ? d.tile.waterCount : d.tile.vertexCount);
        }
        if (maxVertices == 0) {
            // The opaque pass closes the setup timer section its caller opened.
            if (!water) SectionTimes.end(SectionTimes.LOD_SETUP);
            return;
        }
        quads.checkCapacity(Math.min(maxVertices, DRAW_VERTICES));
        // render state saved here and restored below
        boolean depthTest = VRenderSystem.depthTest;
        boolean depthMask = VRenderSystem.depthMask;
        boolean cull = VRenderSystem.cull;
        int colorMask = VRenderSystem.colorMask;
        int topology = VRenderSystem.topology;
        int depthFun = VRenderSystem.depthFun;
        boolean blend = PipelineState.blendInfo.enabled;
        int atlas = RenderSystem.getShaderTexture(0);
        int lightmap = RenderSystem.getShaderTexture(2);
        try {
            if (water) {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
            } else {
                RenderSystem.disableBlend();
            }
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(515); // GL_LEQUAL
            RenderSystem.depthMask(true);
            RenderSystem.colorMask(true, true, true, true);
            VRenderSystem.setPrimitiveTopologyGL(4); // GL_TRIANGLES
            RenderSystem.setShaderTexture(0, InventoryMenu.f_39692_);
            Minecraft.m_91087_().f_91063_.m_109154_().m_109896_();
            // GPU timing marks bracket only the opaque pass.
            if (!water) GpuFrameTimer.mark(GpuFrameTimer.MARK_LOD, false);
            renderer.bindGraphicsPipeline(pipeline);
            VTextureSelector.bindShaderTextures(pipeline);
            VRenderSystem.applyMVP(modelView, projection);
            LodGpu.setCamera(camX, camY, camZ);
            VkCommandBuffer cmd = Renderer.getCommandBuffer();
            if (!water) {
                SectionTimes.end(SectionTimes.LOD_SETUP);
                SectionTimes.begin(SectionTimes.LOD_RECORD);
            }
            Renderer.getDrawer().bindIndexBuffer(cmd, quads.getIndexBuffer());
            int n = visible.size();
            // tiles go to the uniform buffer in batches of 383
            for (int batch = 0; batch < n; batch += LodGpu.TILES) {
                int end = Math.min(n, batch + LodGpu.TILES);
                // Slot i - batch within the uniform block; drawPass writes the same slot as each
                // command's first instance.
                for (int i = batch; i < end; i++) {
                    Draw d = visible.get(i);
                    LodGpu.putTile(i - batch, d.tile.x0, d.tile.z0, d.tile.level, d.area.x0, d.area.z0,
                            d.area.x0 + d.area.size, d.area.z0 + d.area.size);
                }
                LodGpu.setTileCount(end - batch);
                renderer.uploadAndBindUBOs(pipeline);
                if (water) {
                    drawPass(cmd, batch, end, camX, camY, camZ, RANGE_WATER);
                } else {
                    // Later batches restore the culling that the previous plant pass turned off
                    // and bind the pipeline again.
                    if (batch > 0) {
                        RenderSystem.enableCull();
                        renderer.bindGraphicsPipeline(pipeline);
                    }
                    drawPass(cmd, batch, end, camX, camY, camZ, RANGE_TERRAIN);
                    // plants are drawn double-sided
                    RenderSystem.disableCull();
                    // The pipeline is bound again after each cull-state change, as at each batch
                    // start.
                    renderer.bindGraphicsPipeline(pipeline);
                    drawPass(cmd, batch, end, camX, camY, camZ, RANGE_PLANTS);
                }
            }
            if (!water) {
                GpuFrameTimer.mark(GpuFrameTimer.MARK_LOD, true);
                SectionTimes.end(SectionTimes.LOD_RECORD);
            }
        } finally {
            // Saved fields are written back even if recording threw; the model offset is reset and
            // the MVP returns to the global matrices.
            VRenderSystem.depthTest = depthTest;
            VRenderSystem.depthMask = depthMask;
            VRenderSystem.cull = cull;
            VRenderSystem.colorMask = colorMask;
            VRenderSystem.topology = topology;
            VRenderSystem.depthFun = depthFun;
            PipelineState.blendInfo.enabled = blend;
            RenderSystem.setShaderTexture(0, atlas);
            RenderSystem.setShaderTexture(2, lightmap);
            VRenderSystem.setModelOffset(0f, 0f, 0f);
            VRenderSystem.applyMVP(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix());
        }
    }

    /**
     * Draws one vertex range of the visible tiles {@code from..to}: commands
     * are grouped by arena page, one vertex-buffer bind per page.
     */
    private void drawPass(VkCommandBuffer cmd, int from, int to, double camX, double camY, double camZ, int range) {
        int cmds = 0;
        // touched collects the pages used by this pass; addCommands adds each page once.
        touched.clear();
        for (int i = from; i < to; i++) {
            LodTile t = visible.get(i).tile;
            // Water has its own slice; terrain and plants share the vertices slice.
            LodArena.Slice slice = range == RANGE_WATER ? t.water : t.vertices;
            int first = range == RANGE_PLANTS ? t.plantStart : 0;
            int last = range == RANGE_WATER ? t.waterCount : range == RANGE_PLANTS ? t.vertexCount : t.plantStart;
            // Tiles with no slice or an empty range are skipped.
            if (slice == null || last <= first) continue;
            int slot = i - from;
            // Plants and water are sent whole; only terrain is split by face.
            if (range != RANGE_TERRAIN) {
                cmds = addCommands(cmds, slice, first, last, slot);
                continue;
            }
            // drop face directions the camera can't see
            int mask = FACE_MASK_ALL;
            if (!NO_FACE_CULL) {
                // Bits 0 to 5 drop top, bottom, and the four sides (LodMesher's face order); a face
                // is only dropped when the camera is beyond the plane it faces away from.
                if (camY >= t.maxY) mask &= ~2;
                if (camY <= t.minY) mask &= ~1;
                if (camZ >= t.z0 + t.size) mask &= ~4;
                if (camZ <= t.z0) mask &= ~8;
                if (camX >= t.x0 + t.size) mask &= ~0x10;
                if (camX <= t.x0) mask &= ~0x20;
            }
            // faceStart holds FACES + 1 bounds; face f spans start[f] to start[f + 1].
            int[] start = t.faceStart;
            int runFrom = -1;
            int kept = 0;
            // Merges adjacent drawn faces into runs; the extra step at f == FACES closes the last
            // run. If only face 1 is dropped, two runs are emitted: start[0] to start[1] and
            // start[2] to start[6].
            for (int f = 0; f <= LodMesher.FACES; f++) {
                boolean on = f < LodMesher.FACES && (mask & 1 << f) != 0 && start[f + 1] > start[f];
                if (on) kept += start[f + 1] - start[f];
                if (on && runFrom < 0) {
                    runFrom = start[f];
                } else if (!on && runFrom >= 0) {
                    cmds = addCommands(cmds, slice, runFrom, start[f], slot);
                    runFrom = -1;
                }
            }
            // Counters for face-culling statistics.
            faceVertices += last - first;
            faceCulled += last - first - kept;
        }
        if (cmds == 0) return;
        // Groups pages by arena group; each page then gets one contiguous block of command slots.
        touched.sort(PAGE_ORDER);
        int offset = 0;
        // Exclusive prefix sum over per-page counts: pages with 3 and 2 commands get cmdFirst 0
        // and 3; cmdCount is reset to serve as the fill cursor below.
        for (LodArena.Page p : touched) {
            p.cmdFirst = offset;
            offset += p.cmdCount;
            p.cmdCount = 0;
        }
        ByteBuffer out = commands(cmds);
        long base = MemoryUtil.memAddress(out);
        // Scatters commands into their page's block in the order they were added.
        for (int c = 0; c < cmds; c++) {
            LodArena.Page p = cmdPage[c];
            long at = base + (long) (p.cmdFirst + p.cmdCount++) * COMMAND_STRIDE;
            MemoryUtil.memPutInt(at, cmdIndices[c]);
            // Instance count 1 and first index 0; the tile slot travels as the first instance.
            MemoryUtil.memPutInt(at + 4, 1);
            MemoryUtil.memPutInt(at + 8, 0);
            MemoryUtil.memPutInt(at + 12, cmdVertex[c]);
            MemoryUtil.memPutInt(at + 16, cmdSlot[c]);
            // Clears the page reference, so the scratch array does not keep pages alive.
            cmdPage[c] = null;
        }
        boolean indirect = indirectDraws && !LEGACY_DRAWS;
        long indirectId = 0;
        long indirectBase = 0;
        if (indirect) {
            IndirectBuffer ib = WorldRenderer.getInstance().currentIndirectBuffer();
            // Copies only this pass's packed commands into the frame's indirect buffer.
            ib.recordCopyCmd(out.limit(cmds * COMMAND_STRIDE).position(0));
            indirectId = ib.getId();
            indirectBase = ib.getOffset();
        }
        for (LodArena.Page p : touched) {
            // Binds the page buffer at offset 0; commands address their vertices through the
            // vertex offset.
            MemoryUtil.memPutLong(VERTEX_BINDING, p.buffer.getId());
            MemoryUtil.memPutLong(VERTEX_BINDING + 8, 0L);
            VK10.nvkCmdBindVertexBuffers(cmd, 0, 1, VERTEX_BINDING, VERTEX_BINDING + 8);
            if (indirect) {
                // One indirect draw covers the page's contiguous block of commands.
                VK10.vkCmdDrawIndexedIndirect(cmd, indirectId, indirectBase + (long) p.cmdFirst * COMMAND_STRIDE,
                        p.cmdCount, COMMAND_STRIDE);
            } else {
                // Without indirect draws, one direct draw per command, read from the same packed
                // data.
                for (int c = p.cmdFirst; c < p.cmdFirst + p.cmdCount; c++) {
                    long at = base + (long) c * COMMAND_STRIDE;
                    VK10.vkCmdDrawIndexed(cmd, MemoryUtil.memGetInt(at), 1, 0,
                            MemoryUtil.memGetInt(at + 12), MemoryUtil.memGetInt(at + 16));
                }
            }
            p.cmdCount = 0;
        }
        // With indirect draws, the call count is one per page.
        drawCalls += indirect ? touched.size() : cmds;
        drawCommands += cmds;
    }

    /** Adds commands for {@code first..last} of a slice, split into DRAW_VERTICES chunks. */
    private int addCommands(int cmds, LodArena.Slice slice, int first, int last, int slot) {
        LodArena.Page page = slice.page;
        // Splits long ranges: 150000 vertices become 65536, 65536 and 18928.
        for (int v = first; v < last; v += DRAW_VERTICES) {
            int n = Math.min(DRAW_VERTICES, last - v);
            if (cmds == cmdPage.length) growCommands();
            cmdPage[cmds] = page;
            // Six indices per quad of four vertices: 65536 vertices give 98304 indices.
            cmdIndices[cmds] = n / 4 * 6;
            // Vertex offset within the page: start of the slice plus start of the range.
            cmdVertex[cmds] = slice.first + v;
            cmdSlot[cmds] = slot;
            // A page's first command adds it to touched; cmdCount counts per page until drawPass
            // turns counts into offsets.
            if (page.cmdCount++ == 0) touched.add(page);
            cmds++;
        }
        return cmds;
    }

    private void growCommands() {
        // All four parallel arrays double together, so command indices stay aligned.
        int size = cmdPage.length * 2;
        cmdPage = Arrays.copyOf(cmdPage, size);
        cmdIndices = Arrays.copyOf(cmdIndices, size);
        cmdVertex = Arrays.copyOf(cmdVertex, size);
        cmdSlot = Arrays.copyOf(cmdSlot, size);
    }

    /** Native command buffer, grown on demand. */
    private ByteBuffer commands(int cmds) {
        int bytes = cmds * COMMAND_STRIDE;
        // Reallocated only when too small, at least 64 KiB, after freeing the old buffer.
        if (commandBytes == null || commandBytes.capacity() < bytes) {
            if (commandBytes != null) MemoryUtil.memFree(commandBytes);
            commandBytes = MemoryUtil.memAlloc(Math.max(bytes, 65536));
        }
        // clear resets position and limit for the caller.
        return commandBytes.clear();
    }

    /** Orders touched pages by arena group. */
    private static final Comparator<LodArena.Page> PAGE_ORDER =
            (a, b) -> Integer.compare(a.group, b.group);

    /** One indirect draw per page and pass when supported; direct draws otherwise. */
    private final boolean indirectDraws = indirectSupported();

    private static boolean indirectSupported() {
        // Needs both indirect draws and a non-zero first instance in indirect commands, because
        // the tile slot travels there.
        Device device = DeviceManager.device;
        return device != null && device.isDrawIndirectSupported()
                && device.isDrawIndirectFirstInstanceSupported();
    }

    /** Benchmark A/B only: direct draws even with indirect support present. */
    private static final boolean LEGACY_DRAWS =
            Boolean.getBoolean("refine.dev.lodDirectDraws");

    // Session scratch (draw-call thread): allocation-free steady state
    private final ArrayList<LodArena.Page> touched = new ArrayList<>();
    /**
     * Parallel per-command arrays: page, index count, vertex offset and tile slot.
     */
    private LodArena.Page[] cmdPage = new LodArena.Page[1024];
    private int[] cmdIndices = new int[1024], cmdVertex = new int[1024], cmdSlot = new int[1024];
    private ByteBuffer commandBytes;
    /**
     * Draw calls and commands recorded, counted across passes.
     */
    long drawCalls, drawCommands;

    /** LOD face culling, with a dev switch to turn it off. */
    private static final int FACE_MASK_ALL = 0x3F;
    private static final boolean NO_FACE_CULL =
            Boolean.getBoolean("refine.dev.lodNoFaceCull");
    long faceVertices, faceCulled;

    /** Water pass over the set culled by this frame's opaque draw. */
    void water(Matrix4f modelView, Matrix4f projection, double camX, double camY, double camZ) {
        // Draws only right after this frame's opaque cull; otherwise visible could belong to an
        // older frame.
        if (visible.isEmpty() || waterFrame != frame) return;
        Renderer renderer = Renderer.getInstance();
        if (renderer.getBoundRenderPass() == null || renderer.getBoundFramebufferRefine() == null) return;
        GraphicsPipeline pipeline = LodGpu.pipeline();
        // A missing pipeline skips water silently.
        if (pipeline == null) return;
        colorFog();
        recordDraws(pipeline, modelView, projection, camX, camY, camZ, true);
    }

    /** Updates the fog color at most once per frame. */
    private void colorFog() {
        // The opaque and water passes share one fog-color update per frame.
        if (fogColorFrame != frame) {
            fogColorFrame = frame;
            FogRenderer.m_109036_();
        }
    }

    private LodTile readyAncestor(LodTile t) {
        int tx = t.tx, tz = t.tz;
        // Searches up COVER_LEVELS levels and at least to level 5, capped at 8, matching select's
        // fallback parents: level 0 checks 1 to 5, level 4 checks 5 to 7.
        for (int level = t.level + 1; level <= Math.min(MAX_LEVEL, Math.max(t.level + COVER_LEVELS, 5)); level++) {
            tx = Math.floorDiv(tx, 2);
            tz = Math.floorDiv(tz, 2);
            LodTile a = lookupTile(level, tx, tz);
            // The nearest complete ancestor wins, even one without vertices.
            if (a != null && a.meshVersion > 0 && a.meshComplete) return a;
        }
        return null;
    }

    private void addDraw(LodTile tile, LodTile area) {
        Draw d;
        // Reuses pooled wrappers; the pool only grows.
        if (drawsUsed < drawPool.size()) d = drawPool.get(drawsUsed);
        else drawPool.add(d = new Draw());
        drawsUsed++;
        d.set(tile, area);
        draws.add(d);
    }

    // ---------- telemetry ----------

    String describe() {
        // Counts desired tiles with any mesh version.
        long ready = 0;
        for (LodTile t : desired) if (t.meshVersion > 0) ready++;
        return String.format(
                "ReFine LOD: target %d chunks (%d blocks), visible %.0f, terrain %d | "
                        + "%d/%d tiles, %d drawn, %.0f MB, queue %d, gen %.1fk/s, captured %d, skipped %d, cov %dp/%ds/%dh/%dhit unready %d scans/%d tiles",
                LodSystem.distanceChunks, LodSystem.distanceBlocks(),
                fogDistance.distance(selRd * 16f) / 16.0, selRd,
                ready, desired.size(), drawCount,
                arena.bytes() / 1048576.0,
                workers.getQueue().size(), genRate / 1000.0, captured.get(), skippedCaptures.get(),
                LodGpu.frameProbes(), LodGpu.frameScans(), LodGpu.frameHeightReads(), LodGpu.frameHits(),
                unreadyRebuilds, unreadyScanned)
                + (LOD_LOG ? describeUnready() : "");
    }

    /** Bench logging: details on the nearest tile holding the fog back. */
    private static final boolean LOD_LOG = Boolean.getBoolean("refine.bench.lodLog");

    private String describeUnready() {
        LodTile near = null;
        for (int i = 0, n = unready.size(); i < n; i++) {
            LodTile t = unready.get(i);
            // Picks the unready tile nearest the camera.
            if (near == null || t.distance < near.distance) near = t;
        }
        if (near == null) return " | fogHold 0";
        LodTile parent = lookupTile(near.level + 1,
                Math.floorDiv(near.tx, 2), Math.floorDiv(near.tz, 2));
        return String.format(Locale.ROOT,
                " | fogHold %d nearest L%d d=%.0f mv=%d cmp=%b vtx=%b q=%b need=%b parent=%s",
                unready.size(), near.level, near.distance, near.meshVersion, near.meshComplete,
                near.vertices != null, near.queued, needsCoverage(near),
                parent == null ? "none" : "mv" + parent.meshVersion
                        + (parent.vertices != null ? "v" : ""));
    }

    void close(double camX, double camZ, int renderDistance, boolean captureLoaded) {
        synchronized (results) {
            closing = true; // no new results are published after this point
        }
        // Camera chunk coordinates for the final capture square.
        int ccx = Mth.m_14107_(camX) >> 4, ccz = Mth.m_14107_(camZ) >> 4;
        int r = renderDistance + 3;
        ArrayList<LevelChunk> loaded = new ArrayList<>();
        // Collects loaded chunks on this thread; they are captured on the save thread after the
        // workers stop. A NaN camera skips this.
        if (captureLoaded && !Double.isNaN(camX)) {
            for (int z = ccz - r; z <= ccz + r; z++) for (int x = ccx - r; x <= ccx + r; x++) {
                LevelChunk c = level.m_7726_().m_7587_(x, z, ChunkStatus.f_62326_, false);
                if (c != null) loaded.add(c);
            }
        }
        // GPU meshes and the arena are released on the calling thread.
        for (LodTile t : meshed) freeMesh(t);
        meshed.clear();
        arena.destroy();
        if (commandBytes != null) MemoryUtil.memFree(commandBytes);
        commandBytes = null;
        // Drains results published before closing was set, freeing their native meshes.
        for (Result res; (res = results.poll()) != null; ) res.mesh.free();

        // The next session waits for this save before loading tiles.
        CompletableFuture<Void> done = SAVES.begin();
        // No new jobs are accepted, but jobs already queued still run.
        workers.shutdown();
        Thread saver = new Thread(() -> {
            try {
                // Waits without a time limit, checking once a second, until every worker has
                // finished.
                while (!workers.awaitTermination(1, TimeUnit.SECONDS)) {
                    // still running: do not flush under their feet
                }
                for (LevelChunk c : loaded) {
                    try {
                        // Chunks loaded at close are merged through apply like any other capture.
                        apply(c.m_7697_().f_45578_, c.m_7697_().f_45579_, LodCapture.capture(c, palette));
                    } catch (Throwable t) {
                        Initializer.LOGGER.warn("ReFine LOD: closing chunk capture failed at {}", c.m_7697_(), t);
                    }
                }
                // Full flush: saves dirty tiles without unloading data or reaping tiles.
                flush(true);
            } catch (Throwable t) {
                Initializer.LOGGER.warn("ReFine LOD: saving failed", t);
            } finally {
                // Completes even on failure, so the next session's join does not block forever.
                done.complete(null);
            }
        }, "ReFine LOD save");
        saver.setDaemon(false); // the save must not be cut off at exit
        saver.start();
    }

    /** Gives in-flight saves a chance to finish. */
    static void awaitSaves(long timeoutMs) {
        // Waits up to the timeout; a timeout or a failure is ignored.
        try {
            SAVES.pending().get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
        }
    }

    // ---------- accessors ----------

    int drawCount() { return drawCount; }

    /**
     * Sums terrain and water vertices of the last culled set.
     */
    long drawnVertices() {
        long n = 0;
        for (Draw d : visible) n += d.tile.vertexCount + d.tile.waterCount;
        return n;
    }

    /**
     * Vertex bytes tracked by uploads and frees.
     */
    long meshBytes() { return gpuBytes; }
    /**
     * Total reported by the arena itself.
     */
    long gpuBytes() { return arena.bytes(); }
    int captured() { return captured.get(); }
    int skippedCaptures() { return skippedCaptures.get(); }

    /**
     * NaN until the first selection.
     */
    double lastX() { return selX; }
    double lastZ() { return selZ; }
}
