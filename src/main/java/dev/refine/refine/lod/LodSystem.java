package dev.refine.refine.lod;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.refine.Initializer;
import dev.refine.config.Config;
import dev.refine.refine.dev.SectionTimes;
import dev.refine.refine.smart.SmartRules;
import dev.refine.render.chunk.ChunkStatusMap;
import dev.refine.render.chunk.WorldRenderer;
import dev.refine.render.texture.AnimatedSprites;
import dev.refine.vulkan.device.Device;
import dev.refine.vulkan.device.DeviceManager;

import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Entry point and state holder of ReFine's level-of-detail terrain.
 *
 * <p>One {@link LodSession} runs per client level (dimensions without a ceiling only). It is
 * started on level changes, fed with chunk unloads and status changes, and draws the LOD terrain
 * and water each frame while the terrain fog is stretched out to the LOD distance by
 * {@link #applyFog}. Tiles are cached on disk through {@link LodStore}; in singleplayer a
 * {@link LodGenerator} samples the integrated server's level.
 */
public final class LodSystem {
    /** Feature switch, applied from the config. */
    public static boolean enabled = true;
    /** LOD distance in chunks, applied from the config. */
    public static int distanceChunks = 128;
    /** Whether missing tiles are generated from the integrated server's level. */
    public static boolean generate = true;
    /** LOD quality level, 0 to 2. */
    public static int quality = 1;

    /**
     * Developer-mode overrides. Negative = standard values.
     */
    static volatile double devRings = -1;
    /**
     * These three are read from other threads, hence volatile; devGeneration lets them see that
     * the values changed.
     */
    static volatile int devNearMargin = -1;
    static volatile int devPlantLevel = -1;
    static volatile int devGeneration;

    private static LodSession session;
    /** True while the terrain fog is extended to the LOD distance, set by {@link #applyFog}. */
    private static boolean fogExtended;
    private static boolean hookInstalled;

    private LodSystem() {
    }

    /** Applies the LOD settings; distances outside 32-512 chunks are clamped. */
    public static void applyConfig(Config config) {
        boolean wasEnabled = enabled;
        boolean wasGenerate = generate;
        enabled = config.lodEnabled;
        Device device = DeviceManager.device;
        long vram = DeviceManager.deviceLocalMiB();
        boolean discrete = device != null && device.isDiscrete();
        if (config.smart.contains("lodDistance")) {
            // With the smart setting the distance comes from VRAM and GPU type; with no device yet
            // it falls back to 128.
            distanceChunks = device == null ? 128 : SmartRules.lodDistance(vram, discrete);
        } else {
            // The manual value is clamped to 32 to 512 and written back so the config shows what
            // is in effect.
            distanceChunks = Math.max(32, Math.min(512, config.lodDistance));
            config.lodDistance = distanceChunks;
        }
        generate = config.lodGenerate;
        quality = config.smart.contains("lodQuality")
            ? (device == null ? 1 : SmartRules.lodQuality(vram, discrete))
            : Math.max(0, Math.min(2, config.lodQuality));
        // Toggled live with a world loaded: bring the session in or out now.
        Minecraft mc = Minecraft.m_91087_();
        // Only a switch of enabled or generate rebuilds the session; distance and quality changes
        // apply without it.
        if (mc != null && mc.f_91073_ != null && mc.m_18695_()
            && (wasEnabled != enabled || wasGenerate != generate)) {
            restart(mc.f_91073_);
        }
    }

    /** Marks the sprites animated in LOD materials as active while a session runs. */
    public static void markAnimatedSprites() {
        if (!enabled || session == null) return;
        for (TextureAtlasSprite sprite : LodMaterials.ANIMATED) {
            AnimatedSprites.markActive(sprite);
        }
    }

    /** Developer-mode overrides from the settings screen; any change rebuilds the materials. */
    public static void setDev(double rings, int nearMargin, int plantLevel) {
        // An unchanged call leaves materials alone, so repeated calls from the screen cost
        // nothing.
        if (rings == devRings && nearMargin == devNearMargin && plantLevel == devPlantLevel) return;
        devRings = rings;
        devNearMargin = nearMargin;
        devPlantLevel = plantLevel;
        devGeneration++;
        LodMaterials.invalidate();
    }

    static int distanceBlocks() {
        return distanceChunks * 16;
    }

    private static boolean supported(ClientLevel level) {
        // Dimensions with a ceiling never get a session.
        return level != null && !level.m_6042_().f_63856_();
    }

    /**
     * Drives the session lifecycle: closes the running session, and starts one for the new level
     * when LOD is enabled and the level is supported.
     */
    public static void onLevelChange(ClientLevel oldLevel, ClientLevel newLevel) {
        // A new level voids the last view range, so its first report cannot be read as a shrink.
        if (oldLevel != newLevel) lastViewRange = -1;
        if (session != null) {
            int rd = Minecraft.m_91087_().f_91066_.m_193772_();
            // The final flag tells the session whether the level itself is going away or only
            // being restarted.
            session.close(session.lastX(), session.lastZ(), rd, oldLevel != newLevel);
            session = null;
            LodGpu.cleanUp();
        }
        if (!hookInstalled) {
            hookInstalled = true;
            // JVM exit waits a bounded time for in-flight tile saves.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> LodSession.awaitSaves(15_000), "ReFine LOD shutdown"));
        }
        if (newLevel == null || !enabled || !supported(newLevel)) return;
        start(newLevel);
    }

    /** Rebuilds the session for the current level (settings changed live). */
    private static void restart(ClientLevel level) {
        onLevelChange(level, level);
    }

    private static void start(ClientLevel level) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            // ':' and '/' in the dimension id would form extra path parts, so both become '_'.
            String dim = level.m_46472_().m_135782_().toString().replace(':', '_').replace('/', '_');
            ServerLevel serverLevel = null;
            MinecraftServer server = mc.m_91092_();
            Path dir;
            if (server != null) {
                dir = server.m_129843_(LevelResource.f_78182_)
                    .resolve("refine_lod").resolve(dim);
                serverLevel = server.m_129880_(level.m_46472_());
            } else {
                ServerData data = mc.m_91089_();
                String name = data != null ? data.f_105363_ : "unknown";
                // Multiplayer caches are kept apart per server name, under the game directory,
                // since there is no save folder.
                dir = mc.f_91069_.toPath().resolve("refine_lod").resolve(sanitize(name)).resolve(dim);
            }
            LodStore store = new LodStore(dir);
            LodGenerator generator = generate && serverLevel != null
                ? new LodGenerator(serverLevel, store.palette()) : null;
            session = new LodSession(level, store, generator);
        } catch (Throwable t) {
            // Any failure, including errors, only disables LOD; the game keeps running.
            session = null; // inactive until the next world load
            Initializer.LOGGER.error("ReFine LOD could not start", t);
        }
    }

    private static String sanitize(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toLowerCase(Locale.ROOT).toCharArray()) {
            b.append(Character.isLetterOrDigit(c) || c == '.' || c == '-' ? c : '_');
        }
        // An empty result would collapse the server folder into its parent, so it gets a fixed
        // name.
        return b.length() == 0 ? "unknown" : b.toString();
    }

    /**
     * A chunk of the session's level was unloaded: frees its LOD GPU column and hands the chunk to
     * the session for capture.
     */
    public static void onChunkUnload(LevelChunk chunk) {
        LodSession s = session;
        // Chunks of another level, such as one left over from a dimension change, are ignored.
        if (s == null || chunk == null || chunk.m_62953_() != s.level) return;
        LodGpu.columnUnloaded(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        s.capture(chunk);
    }

    /**
     * The client chunk cache's view radius changed. When it shrank, every loaded chunk in the ring
     * between the new and the old range around the player is treated as unloaded.
     */
    public static void onViewRadius(ClientChunkCache cache, int radius) {
        // The cache keeps 3 chunks beyond the radius, at least 2, e.g. radius 10 gives range 13.
        int newRange = Math.max(2, radius) + 3;
        int oldRange = lastViewRange;
        lastViewRange = newRange;
        LodSession s = session;
        Minecraft mc = Minecraft.m_91087_();
        if (s == null || cache == null || mc.f_91074_ == null) return;
        // Growths free nothing.
        if (oldRange < 0 || oldRange <= newRange) return;
        double x = mc.f_91074_.m_20185_(), z = mc.f_91074_.m_20189_();
        // Floor before shifting, so -0.5 lands in chunk -1, not 0.
        int cx = Mth.m_14107_(x) >> 4, cz = Mth.m_14107_(z) >> 4;
        ringCells(cx, cz, newRange, oldRange, (dx, dz) -> {
            // The false argument only looks up loaded chunks and never loads one just to unload
            // it.
            LevelChunk chunk = cache.m_7587_(dx, dz, ChunkStatus.f_62326_, false);
            if (chunk != null) onChunkUnload(chunk);
        });
    }

    /**
     * The client chunk cache's last reported range ({@code -1}: none reported since the level
     * changed).
     */
    private static int lastViewRange = -1;

    /**
     * Visits every cell of the ring removed when the chunk-cache square shrinks from
     * {@code oldRange} to {@code newRange}: whole rows outside the new square, and the cells left
     * and right of it in the rows it spans.
     */
    static void ringCells(int cx, int cz, int newRange, int oldRange, CellVisitor visitor) {
        if (oldRange <= newRange) return;
        for (int dz = -oldRange; dz <= oldRange; dz++) {
            int row = cz + dz;
            // Rows beyond the new range are dropped whole; rows inside lose only the cells left
            // and right of the new square.
            if (Math.abs(dz) > newRange) {
                // row entirely outside the new square: the whole row left
                for (int dx = -oldRange; dx <= oldRange; dx++) visitor.visit(cx + dx, row);
            } else {
                for (int dx = -oldRange; dx < -newRange; dx++) visitor.visit(cx + dx, row);
                for (int dx = newRange + 1; dx <= oldRange; dx++) visitor.visit(cx + dx, row);
            }
        }
    }

    /** Number of cells {@link #ringCells} visits. */
    static long ringCellCount(int newRange, int oldRange) {
        if (newRange < 0 || oldRange <= newRange) return 0;
        long oldSide = 2L * oldRange + 1, newSide = 2L * newRange + 1;
        // Two full squares minus each other, e.g. range 13 to 12: 27² - 25² = 104 cells.
        return oldSide * oldSide - newSide * newSide;
    }

    /** Visitor for {@link #ringCells}. */
    @FunctionalInterface
    interface CellVisitor {
        void visit(int x, int z);
    }

    /** A section mesh was compiled: re-evaluates the column. */
    public static void onSectionCompiled(int chunkX, int chunkZ) {
        if (session == null) return;
        LodGpu.columnChanged(chunkX, chunkZ);
    }

    /** A section moved to another column: both columns are re-evaluated. */
    public static void onSectionMoved(int oldChunkX, int oldChunkZ, int chunkX, int chunkZ) {
        if (session == null) return;
        LodGpu.columnChanged(oldChunkX, oldChunkZ);
        LodGpu.columnChanged(chunkX, chunkZ);
    }

    /**
     * A chunk's status changed: the render graph is updated, the session hears of chunks that are
     * ready to render, and the columns around the chunk are re-evaluated.
     */
    public static void onChunkStatusChanged(int chunkX, int chunkZ) {
        WorldRenderer renderer = WorldRenderer.getInstance();
        if (renderer != null) renderer.scheduleGraphUpdate();
        LodSession s = session;
        if (s == null) return;
        if (ChunkStatusMap.INSTANCE != null
            && ChunkStatusMap.INSTANCE.chunkRenderReady(chunkX, chunkZ)) {
            s.onChunkReady(chunkX, chunkZ);
        }
        // the chunk and its neighbours
        for (int z = chunkZ - 1; z <= chunkZ + 1; z++) {
            for (int x = chunkX - 1; x <= chunkX + 1; x++) LodGpu.columnChanged(x, z);
        }
    }

    /** The render distance changed: every GPU column is re-evaluated. */
    public static void onRenderDistanceChanged() {
        if (session == null) return;
        LodGpu.recheckAll();
    }

    /** The renderer got new buffers: every GPU column is gone. */
    public static void onRendererReset() {
        if (session == null) return;
        LodGpu.invalidateAll();
    }

    private static boolean active() {
        LodSession s = session;
        // A session left for another level counts as inactive until the level change arrives.
        return s == null || !enabled ? false : s.level == Minecraft.m_91087_().f_91073_;
    }

    /** Builds and draws the LOD terrain for the frame. */
    public static void renderTerrain(Matrix4f modelView, Matrix4f projection, double camX, double camY, double camZ) {
        // drawn only while the fog reaches out to the LOD distance
        if (!active() || !fogExtended) return;
        try {
            SectionTimes.begin(SectionTimes.LOD_FRAME);
            session.frame(modelView, projection, camX, camY, camZ);
            SectionTimes.end(SectionTimes.LOD_FRAME);
        } catch (Throwable t) {
            frameFailed(t, camX, camZ);
        }
    }

    /** Dev flag ({@code -Drefine.dev.lodNoWater=true}): LOD water is not drawn. */
    private static final boolean NO_WATER = Boolean.getBoolean("refine.dev.lodNoWater");

    /** Draws the LOD water surface. */
    public static void renderWater(Matrix4f modelView, Matrix4f projection, double camX, double camY, double camZ) {
        if (!active() || !fogExtended || NO_WATER) return;
        try {
            session.water(modelView, projection, camX, camY, camZ);
        } catch (Throwable t) {
            frameFailed(t, camX, camZ);
        }
    }

    /** Resources were reloaded: the cached materials are invalidated. */
    public static void resourcesReloaded() {
        LodMaterials.invalidate();
    }

    private static void frameFailed(Throwable t, double camX, double camZ) {
        Initializer.LOGGER.error("ReFine LOD: frame failed, LOD switched off for this level", t);
        int rd = Minecraft.m_91087_().f_91066_.m_193772_();
        // Failing rendering drops LOD for this level only; the next level change starts a fresh
        // session.
        session.close(camX, camZ, rd, false);
        session = null; // inactive until the next world load
        fogExtended = false;
        LodGpu.cleanUp();
    }

    /**
     * Stretches the terrain fog out to the LOD distance (capped by the session's fog distance).
     * The fog start follows vanilla's shape for the new end ({@link #vanillaFogStart}), or the old
     * start with the dev flag. The sky fog is extended to {@link #skyDistance}.
     */
    public static void applyFog(Camera camera, FogRenderer.FogMode mode,
                                float farPlane, boolean thickFog) {
        if (mode == FogRenderer.FogMode.FOG_SKY) {
            // Sky fog runs after terrain fog in the same frame and uses the distance set there; it
            // only ever widens.
            if (openAir(camera, thickFog) && skyDistance > farPlane) {
                RenderSystem.setShaderFogEnd(skyDistance);
            }
            return;
        }
        if (mode != FogRenderer.FogMode.FOG_TERRAIN) return;
        // Cleared before every early return, so a frame that bails out never draws LOD under
        // normal fog.
        fogExtended = false;
        skyDistance = 0;
        if (!openAir(camera, thickFog)) return;
        Vec3 pos = camera.m_90583_();
        try {
            SectionTimes.begin(SectionTimes.LOD_PREP);
            boolean prepared = session.prepareView(pos.f_82479_, pos.f_82480_, pos.f_82481_,
                Minecraft.m_91087_().f_91066_.m_193772_());
            SectionTimes.end(SectionTimes.LOD_PREP);
            // A view the session cannot prepare leaves vanilla fog and skips LOD drawing.
            if (!prepared) return;
        } catch (Throwable t) {
            frameFailed(t, pos.f_82479_, pos.f_82481_);
            return;
        }
        // The end is at least the far plane and the LOD distance, but never beyond the session's
        // fog distance.
        float end = Math.min(Math.max((float) distanceBlocks(), farPlane), session.fogDistance(farPlane));
        float start = OLD_FOG ? Math.max(farPlane * 0.9F, end * 0.5F) : vanillaFogStart(end);
        RenderSystem.setShaderFogStart(start);
        RenderSystem.setShaderFogEnd(end);
        // Sky fog stops at vanilla's maximum, e.g. an end of 2048 blocks gives sky fog at 512.
        skyDistance = OLD_FOG ? 0 : Math.min(end, VANILLA_MAX_BLOCKS);
        fogExtended = true;
    }

    /** Dev flag ({@code -Drefine.dev.lodOldFog=true}): the old fog start, no sky extension. */
    private static final boolean OLD_FOG = Boolean.getBoolean("refine.dev.lodOldFog");

    /**
     * Vanilla's fog start for a given end: the end pulled in by a tenth of its distance, clamped
     * to the 4&hellip;64-block band.
     */
    static float vanillaFogStart(float end) {
        // E.g. end 2048: the tenth 204.8 is clamped to 64, so fog starts at 1984; end 100 starts
        // at 90.
        return end - Mth.m_14036_(end / 10.0F, 4.0F, 64.0F);
    }

    /** Vanilla's maximum far fog distance. */
    static final float VANILLA_MAX_BLOCKS = 512;
    /** How far the sky fog is extended; 0 while it is not. */
    private static float skyDistance;

    /**
     * Whether the fog may be extended: LOD active, no thick fog, no fluid in the camera, and the
     * camera entity neither blind nor in darkness.
     */
    private static boolean openAir(Camera camera, boolean thickFog) {
        if (!active() || thickFog || camera.m_167685_() != FogType.NONE) return false;
        Entity entity = camera.m_90592_();
        // Blindness and darkness keep their short fog; a camera on a non-living entity always
        // counts as open air.
        return !(entity instanceof LivingEntity living)
            || (!living.m_21023_(MobEffects.f_19610_)
            && !living.m_21023_(MobEffects.f_216964_));
    }

    /** Carries the fog colour's render distance out to the extended sky fog. */
    public static int fogColorRenderDistance(int renderDistance) {
        if (!active() || skyDistance <= 0) return renderDistance;
        // Blocks to chunks: a sky distance of 512 gives 32 chunks.
        return Math.max(renderDistance, (int) (skyDistance / 16));
    }

    /** Dev overlay: total samples generated. */
    public static long generatedSamples() {
        return LodSession.GEN_SAMPLES_TOTAL.get();
    }

    /** Dev overlay: LOD draw commands this frame. */
    public static int drawCount() {
        LodSession s = session;
        return s != null ? s.drawCount() : -1;
    }

    /** Dev overlay: LOD draw and memory statistics. */
    public static String drawStats() {
        LodSession s = session;
        return s != null ? String.format(Locale.ROOT,
            "%dkv/%.0fMB meshes=%.0fMB faceCull=%.0f%% captured=%d skipped=%d built%s",
            s.drawnVertices() / 1000, s.gpuBytes() / 1048576.0, s.meshBytes() / 1048576.0,
            s.faceVertices == 0L ? 0.0 : 100.0 * s.faceCulled / s.faceVertices, s.captured(), s.skippedCaptures(),
            LodMesher.builtStats()) : "";
    }

    /** Dev overlay: whether the fog is currently extended to the LOD distance. */
    public static boolean fogExtended() {
        return fogExtended && active();
    }

    /** Settings screen label, doubles as a live status readout. */
    public static String describe() {
        LodSession s = session;
        if (!enabled) return "ReFine LOD: disabled (configured " + distanceChunks + " chunks)";
        if (s == null) return "ReFine LOD: inactive (configured " + distanceChunks + " chunks)";
        return s.describe();
    }
}
