package dev.refine.refine.scale;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.refine.Initializer;
import dev.refine.refine.framegen.FrameGen;
import dev.refine.vulkan.Renderer;
import dev.refine.vulkan.framebuffer.Framebuffer;
import dev.refine.vulkan.framebuffer.RenderPass;
import dev.refine.vulkan.shader.GraphicsPipeline;
import dev.refine.vulkan.shader.Uniforms;
import dev.refine.vulkan.texture.VTextureSelector;
import dev.refine.vulkan.texture.VulkanImage;
import dev.refine.vulkan.util.MappedBuffer;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import static org.lwjgl.vulkan.VK10.*;

/**
 * Temporal upscaling (TAAU) orchestration: applies the frame jitter to the world projection,
 * captures the per-frame camera/motion state, manages the resolve history buffers and records
 * the resolve pass itself. Used by {@link RefineScale}; the projection hooks are inert while
 * it is not redirecting.
 */
public final class RefineTemporal {

    /** Clip threshold passed to the resolve in PARAMS.y. */
    private static final float CLIP_STATIC = 1.5F;
    /** Clip threshold passed to the resolve in PARAMS.z. */
    private static final float CLIP_MOTION = 1.0F;
    /** Camera displacement between frames (world units) beyond which motion is not valid. */
    private static final double CUT_DISTANCE = 12.0;

    private static GraphicsPipeline taa;
    private static boolean failed;

    // History ping-pong: the resolve writes one buffer at output res and samples the other.
    private static final Framebuffer[] history = new Framebuffer[2];
    private static int histCur;
    // Whether the current history holds a previous resolve.
    private static boolean historyValid;
    private static RenderPass histPass;

    // Current-frame jitter (recomputed every beginWorld) and the previous frame's, latched at the
    // next beginWorld.
    private static int frameIndex;
    private static boolean jitterOn;
    private static float jitterPxX, jitterPxY;      // pixel space, magnitude <= 0.5
    private static float jitterNdcX, jitterNdcY;
    private static float prevJitterPxX, prevJitterPxY;
    // Scene sizes the two jitters were applied at (latched with them).
    private static int lastSceneW, lastSceneH;
    private static int prevSceneW, prevSceneH;

    // Camera capture.
    private static final Matrix4f proj = new Matrix4f();
    private static final Matrix4f viewProj = new Matrix4f();
    private static final Matrix4f invViewProj = new Matrix4f();
    private static final Matrix4f prevViewProj = new Matrix4f();
    private static final Matrix4f prevInvViewProj = new Matrix4f();
    private static double camX, camY, camZ;
    private static double prevCamX, prevCamY, prevCamZ;
    private static Object level, prevLevel;
    private static boolean projCaptured, frameCaptured, prevCaptured;

    // Uniform source buffers for the resolve.
    private static final MappedBuffer INV = new MappedBuffer(64);
    private static final MappedBuffer PREV = new MappedBuffer(64);
    private static final MappedBuffer PREV_INV = new MappedBuffer(64);
    private static final MappedBuffer SIZE = new MappedBuffer(16);
    private static final MappedBuffer JITTER = new MappedBuffer(16);
    private static final MappedBuffer DELTA = new MappedBuffer(16);
    private static final MappedBuffer PARAMS = new MappedBuffer(16);
    private static final MappedBuffer EXTRA = new MappedBuffer(16);
    private static final MappedBuffer PREV_JITTER = new MappedBuffer(16);

    /** At most this many moving entities are passed to the resolve per frame, ranked by
     *  speed × box height / distance. */
    public static final int MAX_ENTITIES = 16;
    private static final double ENTITY_RANGE = 96.0;
    /** A per-frame displacement beyond this is treated as a teleport, not motion. */
    private static final double ENTITY_MAX_STEP = 8.0;
    private static final MappedBuffer[] ENT = new MappedBuffer[MAX_ENTITIES];
    private static final Int2ObjectOpenHashMap<double[]> lastEntityPos = new Int2ObjectOpenHashMap<>();
    /** Scores of the kept entities, in descending order. */
    private static final double[] entScore = new double[MAX_ENTITIES];
    /** Per kept entity: [minX,minY,minZ, maxX,maxY,maxZ] camera-relative, then [dx,dy,dz]. */
    private static final float[][] entData = new float[MAX_ENTITIES][9];
    private static int entCount;
    private static long entStamp;

    private static long lastWorldNs;
    private static double frameSeconds = 1.0 / 60.0;
    /** Whether the jitter phases are visited in nearest-neighbour walk order: engages below
     *  50 fps and releases at 60 fps. */
    private static boolean walkOrder;
    /** Fraction of the sub-pixel offset actually applied — adapts to the frame rate. */
    private static float jitterAmp = 1;

    static {
        for (int i = 0; i < MAX_ENTITIES; i++) ENT[i] = new MappedBuffer(64);
    }

    /**
     * Once per world frame: moves last frame's projection/camera/level/jitter into the previous
     * slot and advances the sub-pixel jitter for the given scene size and scale.
     */
    static void beginWorld(boolean jitter, int sceneW, int sceneH, float scale) {
        // The previous slot is only overwritten by a frame that was fully captured in onLevel.
        // Otherwise the old previous data stays, and prevCaptured is false.
        if (frameCaptured) {
            prevViewProj.set(viewProj);
            prevInvViewProj.set(invViewProj);
            prevCamX = camX;
            prevCamY = camY;
            prevCamZ = camZ;
            prevLevel = level;
            prevJitterPxX = jitterPxX;
            prevJitterPxY = jitterPxY;
            prevSceneW = lastSceneW;
            prevSceneH = lastSceneH;
        }
        prevCaptured = frameCaptured;
        frameCaptured = false;
        projCaptured = false;
        jitterOn = jitter;
        lastSceneW = sceneW;
        lastSceneH = sceneH;
        if (!jitter) {
            jitterPxX = jitterPxY = 0;
            jitterNdcX = jitterNdcY = 0;
            return;
        }
        long nowNs = System.nanoTime();
        if (lastWorldNs != 0) {
            double dt = (nowNs - lastWorldNs) / 1_000_000_000.0;
            if (dt > 0 && dt < 0.5) {
                // Smoothed frame time: follows faster frames more quickly than slower ones.
                frameSeconds += (dt - frameSeconds) * Math.min(1, dt / (dt < frameSeconds ? 0.15 : 0.5));
            }
        }
        lastWorldNs = nowNs;
        double fps = 1.0 / Math.max(frameSeconds, 0.0001);
        // Jitter amplitude follows (fps / 75)^2, clamped to [0.7, 1].
        jitterAmp = (float) Math.max(0.7, Math.min(1.0, fps / 75.0 * (fps / 75.0)));

        // The subpixel cycle spans 8 positions at full scale and grows with the inverse square
        // of the scale, up to 32.
        int phases = Math.max(8, Math.min(32, Math.round(8f / (scale * scale))));
        int slot = frameIndex++ % phases;
        // Walk order engages below 50 fps and releases at 60 fps.
        boolean walk = walkOrder ? fps < 60.0 : fps < 50.0;
        walkOrder = walk;
        // Halton indices start at 1, since index 0 would give the point (0, 0).
        int i = (walk ? walk(phases)[slot] : slot) + 1;
        // Sub-pixel offset in [-0.5, 0.5) from the Halton(2,3) sequence, scaled by the amplitude.
        jitterPxX = (halton(i, 2) - 0.5F) * jitterAmp;
        jitterPxY = (halton(i, 3) - 0.5F) * jitterAmp;
        // Pixel offset -> NDC offset for the scene size.
        jitterNdcX = 2F * jitterPxX / sceneW;
        // The Y offset is negated because pixel rows run down while NDC Y in the projection runs
        // the other way.
        jitterNdcY = -2F * jitterPxY / sceneH;
    }

    /** Captures the unjittered world projection once per frame and shifts it by the frame
     *  jitter while redirecting. */
    public static void onProjection(Matrix4f projection) {
        if (!RefineScale.isRedirecting()) return;
        // Only the first projection of the frame is kept unjittered, because translateLocal below
        // changes the matrix passed in.
        if (!projCaptured) {
            proj.set(projection);
            projCaptured = true;
        }
        if (jitterOn) projection.translateLocal(jitterNdcX, jitterNdcY, 0F);
    }

    /**
     * Builds this frame's view-projection (with the unjittered projection) and its inverse,
     * captures the camera position and level, and records the moving entities.
     */
    public static void onLevel(PoseStack poseStack, Camera camera, float partialTicks) {
        // This needs onProjection to have run this frame, so viewProj is built from the unjittered
        // projection.
        if (!RefineScale.isRedirecting() || !projCaptured) return;
        viewProj.set(proj).mul(poseStack.m_85850_().m_252922_());
        invViewProj.set(viewProj).invert();
        Vec3 pos = camera.m_90583_();
        camX = pos.f_82479_;
        camY = pos.f_82480_;
        camZ = pos.f_82481_;
        level = Minecraft.m_91087_().f_91073_;
        frameCaptured = true;
        captureEntities(partialTicks);
    }

    /** Records the moving entities near the camera, keeps the {@link #MAX_ENTITIES} highest
     *  scored, and writes their camera-relative boxes and per-frame motion into the uniform
     *  buffers. */
    private static void captureEntities(float partialTicks) {
        entCount = 0;
        entStamp += 1;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        // Entity motion is only needed for temporal scaling or frame generation.
        if (!RefineScale.temporal && !FrameGen.active()) {
            if (!lastEntityPos.isEmpty()) lastEntityPos.clear();
            return;
        }

        boolean firstPerson = mc.f_91066_.m_92176_().m_90612_();
        double far = ENTITY_RANGE + 9.0;
        for (Entity e : mc.f_91073_.m_104735_()) {
            double fx = e.m_20185_() - camX, fy = e.m_20186_() - camY, fz = e.m_20189_() - camZ;
            if (fx * fx + fy * fy + fz * fz > far * far) continue;
            Vec3 p = e.m_20318_(partialTicks);
            double[] last = lastEntityPos.get(e.m_19879_());
            if (last == null) {
                // First sighting: nothing valid to extrapolate from yet.
                lastEntityPos.put(e.m_19879_(), new double[] {p.f_82479_, p.f_82480_, p.f_82481_, entStamp});
                continue;
            }
            double dx = p.f_82479_ - last[0], dy = p.f_82480_ - last[1], dz = p.f_82481_ - last[2];
            // The delta is continuous only if the entity's entry was written in the previous
            // captureEntities call; a gap makes the delta span several frames.
            boolean continuous = last[3] == entStamp - 1;
            // This frame stores its position for the next frame's delta.
            last[0] = p.f_82479_;
            last[1] = p.f_82480_;
            last[2] = p.f_82481_;
            last[3] = entStamp;
            double step2 = dx * dx + dy * dy + dz * dz;
            // The delta is only trusted when the entry was also updated last frame.
            boolean veryStill = step2 < 1e-8;
            // Still entities, teleports and first-frame deltas are excluded, but their stored
            // position is still refreshed above.
            boolean moving = continuous && !veryStill && step2 <= ENTITY_MAX_STEP * ENTITY_MAX_STEP;
            if (!moving) continue;
            // Skip the camera entity in first person.
            if (firstPerson && e == mc.m_91288_()) continue;
            double rx = p.f_82479_ - camX, ry = p.f_82480_ - camY, rz = p.f_82481_ - camZ;
            double dist = Math.sqrt(rx * rx + ry * ry + rz * rz);
            if (dist > ENTITY_RANGE) continue;

            // Box at the interpolated position, inflated by 0.3; the score (speed × box height /
            // distance) is a rough measure of the on-screen smear.
            AABB box = e.m_20191_().m_82386_(p.f_82479_ - e.m_20185_(), p.f_82480_ - e.m_20186_(),
                    p.f_82481_ - e.m_20189_()).m_82400_(0.3);
            double score = Math.sqrt(step2) * box.m_82309_() / Math.max(dist, 1.0);

            // Insertion into the descending score list.
            int at = entCount < MAX_ENTITIES ? entCount : -1;
            if (at < 0) {
                if (score <= entScore[MAX_ENTITIES - 1]) continue; // worse than the current worst: out.
                at = MAX_ENTITIES - 1; // replaces the worst
            } else entCount++;
            // Each insertion keeps entScore and entData sorted in descending order together,
            // shifting lower entries down one slot.
            while (at > 0 && entScore[at - 1] < score) {
                entScore[at] = entScore[at - 1];
                System.arraycopy(entData[at - 1], 0, entData[at], 0, 9);
                at--;
            }
            entScore[at] = score;
            float[] d = entData[at];
            d[0] = (float) (box.f_82288_ - camX);
            d[1] = (float) (box.f_82289_ - camY);
            d[2] = (float) (box.f_82290_ - camZ);
            d[3] = (float) (box.f_82291_ - camX);
            d[4] = (float) (box.f_82292_ - camY);
            d[5] = (float) (box.f_82293_ - camZ);
            d[6] = (float) dx;
            d[7] = (float) dy;
            d[8] = (float) dz;
        }
        // Drop entries not seen for more than two frames, so an entity that reappears starts
        // fresh instead of measuring a delta against an old position.
        long stale = entStamp - 2;
        // The stamp is stored in a double; entries last touched more than two captures ago are
        // removed.
        lastEntityPos.values().removeIf(v -> v[3] < stale);

        // Upload the kept entities' boxes and motion.
        for (int i = 0; i < entCount; i++) {
            float[] d = entData[i];
            MappedBuffer b = ENT[i];
            b.putFloat(0, d[0]);
            b.putFloat(4, d[1]);
            b.putFloat(8, d[2]);
            // Each slot is a mat4: the box minimum, the box maximum and the motion, one column
            // each, padded with 1, 0 and 0.
            b.putFloat(12, 1);
            b.putFloat(16, d[3]);
            b.putFloat(20, d[4]);
            b.putFloat(24, d[5]);
            b.putFloat(28, 0);
            b.putFloat(32, d[6]);
            b.putFloat(36, d[7]);
            b.putFloat(40, d[8]);
            b.putFloat(44, 0);
        }
    }

    /** Moving entities captured this frame; zero when camera motion is not valid. */
    public static int entityCount() {
        return motionValid() ? entCount : 0;
    }

    /** Registers one mat4 uniform per entity slot (RefineEnt0 .. RefineEnt{MAX_ENTITIES - 1}). */
    public static void registerEntityUniforms() {
        for (int i = 0; i < MAX_ENTITIES; i++) {
            MappedBuffer b = ENT[i];
            Uniforms.mat4f_uniformMap.put("RefineEnt" + i, () -> b);
        }
    }

    /** Previous-frame camera data is usable for reprojection only between two captured frames
     *  in the same level with a small camera displacement. */
    public static boolean motionValid() {
        if (!frameCaptured || !prevCaptured || level != prevLevel) return false;
        double dx = camX - prevCamX, dy = camY - prevCamY, dz = camZ - prevCamZ;
        return dx * dx + dy * dy + dz * dz < CUT_DISTANCE * CUT_DISTANCE; // < 12 blocks
    }

    public static Matrix4f invViewProj() { return invViewProj; }

    public static Matrix4f prevViewProj() { return prevViewProj; }

    public static float deltaX() { return (float) (camX - prevCamX); }

    public static float deltaY() { return (float) (camY - prevCamY); }

    public static float deltaZ() { return (float) (camZ - prevCamZ); }

    public static boolean jittering() { return jitterOn; }

    /** Creates the resolve pipeline on first use and registers the resolve uniform sources.
     *  Returns false (and stays disabled for the session) if it cannot be built. */
    static boolean ready() {
        // After a failure, the pipeline is never retried, because failed is never cleared.
        if (taa != null) return true;
        if (failed) return false;
        try {
            Uniforms.mat4f_uniformMap.put("RefineTaaInvViewProj", () -> INV);
            Uniforms.mat4f_uniformMap.put("RefineTaaPrevViewProj", () -> PREV);
            Uniforms.mat4f_uniformMap.put("RefineTaaPrevInvViewProj", () -> PREV_INV);
            Uniforms.vec4f_uniformMap.put("RefineTaaSize", () -> SIZE);
            Uniforms.vec4f_uniformMap.put("RefineTaaJitter", () -> JITTER);
            Uniforms.vec4f_uniformMap.put("RefineTaaDelta", () -> DELTA);
            Uniforms.vec4f_uniformMap.put("RefineTaaParams", () -> PARAMS);
            Uniforms.vec4f_uniformMap.put("RefineTaaExtra", () -> EXTRA);
            Uniforms.vec4f_uniformMap.put("RefineTaaPrevJitter", () -> PREV_JITTER);
            registerEntityUniforms();
            taa = RefineScale.createPipeline("refine_taa");
            Initializer.LOGGER.info("ReFine Temporal: TAAU pipeline ready");
            return true;
        } catch (Throwable t) {
            failed = true;
            Initializer.LOGGER.error("ReFine Temporal disabled: TAAU pipeline could not be created", t);
            return false;
        }
    }

    /**
     * Resolves the scene into the history buffer at output resolution.
     *
     * @param scene         the world image at the scene resolution
     * @param depth         the world depth; also the stand-in for absent previous/opaque depths
     * @param hand          the hand image, used when {@code handValid}
     * @param prevDepth     the previous frame's depth, used when {@code prevDepthValid}
     * @param opaqueDepth   the opaque depth, used when {@code opaqueValid}
     * @param sceneW        scene width
     * @param sceneH        scene height
     * @param outW          output width — the history buffer dimension
     * @param outH          output height
     * @return the updated history color attachment, readable for sampling
     */
    static VulkanImage resolve(VulkanImage scene, VulkanImage depth, VulkanImage hand, boolean handValid,
            VulkanImage prevDepth, boolean prevDepthValid, VulkanImage opaqueDepth, boolean opaqueValid,
            int sceneW, int sceneH, int outW, int outH) {
        ensureHistory(outW, outH);
        // History is only blended when it exists and the camera motion can reproject it.
        boolean motion = motionValid();
        // Without valid motion, the history is neither blended nor reprojected, but it is still
        // overwritten by this resolve.
        boolean useHistory = historyValid && motion;
        Framebuffer prev = history[histCur];
        Framebuffer out = history[histCur ^ 1];
        RefineScale.readable(prev.getColorAttachment());

        invViewProj.get(INV.buffer);
        prevViewProj.get(PREV.buffer);
        prevInvViewProj.get(PREV_INV.buffer);
        SIZE.putFloat(0, sceneW);
        SIZE.putFloat(4, sceneH);
        SIZE.putFloat(8, outW);
        SIZE.putFloat(12, outH);
        JITTER.putFloat(0, jitterPxX);
        JITTER.putFloat(4, jitterPxY);
        JITTER.putFloat(8, useHistory ? 1 : 0);
        JITTER.putFloat(12, useHistory && prevDepthValid ? 1 : 0);
        // The previous jitter and scene size only matter when there is a previous depth. Without
        // one, they default to zero jitter and the current size.
        PREV_JITTER.putFloat(0, prevDepthValid ? prevJitterPxX : 0);
        PREV_JITTER.putFloat(4, prevDepthValid ? prevJitterPxY : 0);
        PREV_JITTER.putFloat(8, prevDepthValid && prevSceneW > 0 ? prevSceneW : sceneW);
        PREV_JITTER.putFloat(12, prevDepthValid && prevSceneH > 0 ? prevSceneH : sceneH);
        DELTA.putFloat(0, motion ? deltaX() : 0);
        DELTA.putFloat(4, motion ? deltaY() : 0);
        DELTA.putFloat(8, motion ? deltaZ() : 0);
        // Rejection threshold: 12 at full scale, growing with the inverse square of the scale
        // (the larger of the two axis ratios), clamped to 12-40.
        float scaleFactor = Math.min(1f, Math.max((float) sceneW / outW, (float) sceneH / outH));
        float rejectThreshold = Math.max(12f, Math.min(40f, 12f / (scaleFactor * scaleFactor)));
        DELTA.putFloat(12, rejectThreshold);
        PARAMS.putFloat(0, handValid ? 1 : 0);
        PARAMS.putFloat(4, CLIP_STATIC);
        PARAMS.putFloat(8, CLIP_MOTION);
        PARAMS.putFloat(12, 0);
        // RefineTaaExtra: entity count and opaque depth validity.
        EXTRA.putFloat(0, motion ? entityCount() : 0);
        EXTRA.putFloat(4, opaqueValid ? 1 : 0);
        EXTRA.putFloat(8, 0);
        EXTRA.putFloat(12, 0);

        VTextureSelector.bindTexture(0, scene);
        VTextureSelector.bindTexture(1, depth);
        VTextureSelector.bindTexture(2, hand);
        VTextureSelector.bindTexture(3, prev.getColorAttachment());
        // Absent depths are replaced by the current depth so every descriptor stays valid.
        VTextureSelector.bindTexture(4, prevDepthValid ? prevDepth : depth);
        VTextureSelector.bindTexture(5, opaqueValid ? opaqueDepth : depth);

        RefineScale.begin(histPass, out);
        RefineScale.drawFullscreen(taa);
        Renderer.getInstance().endRenderPass();

        RefineScale.readable(out.getColorAttachment());
        // The buffer just written becomes the one sampled by the next resolve.
        histCur ^= 1;
        historyValid = true;
        return out.getColorAttachment();
    }

    /** Marks the history as unusable for the next resolve. */
    static void invalidate() { historyValid = false; }

    private static void ensureHistory(int w, int h) {
        // History is rebuilt only when the output size changes, and a rebuild discards the
        // accumulated frames.
        if (history[0] != null && history[0].getWidth() == w && history[0].getHeight() == h) return;
        releaseHistory();
        for (int i = 0; i < history.length; i++)
            history[i] = Framebuffer.builder(w, h, 1, false)
                    .setFormat(VK_FORMAT_R16G16B16A16_SFLOAT).setLinearFiltering(true).build();
        // The render pass is built once and reused for rebuilt history buffers.
        if (histPass == null) {
            RenderPass.Builder rpb = RenderPass.builder(history[0]);
            rpb.getColorAttachmentInfo().setOps(VK_ATTACHMENT_LOAD_OP_DONT_CARE, VK_ATTACHMENT_STORE_OP_STORE)
                    .setFinalLayout(VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL);
            histPass = rpb.build();
        }
        // New history holds no resolved frame yet.
        histCur = 0;
        historyValid = false;
    }

    static void releaseHistory() {
        for (int i = 0; i < history.length; i++)
            if (history[i] != null) { history[i].cleanUp(); history[i] = null; }
        historyValid = false;
    }

    static void cleanUp() {
        releaseHistory();
        if (histPass != null) { histPass.cleanUp(); histPass = null; }
        if (taa != null) { taa.cleanUp(); taa = null; }
    }

    /** Halton low-discrepancy sequence, [0,1), from index 1. */
    private static float halton(int index, int base) {
        float result = 0, f = 1f / base;
        for (int i = index; i > 0; i /= base, f /= base) result += f * (i % base);
        return result;
    }

    /** The phase visit order for {@code n} positions: a greedy nearest-neighbour path through the
     *  Halton(2,3) points, starting at the first. Cached for the last {@code n}. */
    private static int[] walk(int n) {
        // Only the latest size is cached, so changing the phase count rebuilds the order.
        if (walkCache != null && walkCache.length == n) return walkCache;
        float[] px = new float[n], py = new float[n];
        for (int k = 0; k < n; k++) { px[k] = halton(k + 1, 2); py[k] = halton(k + 1, 3); }
        int[] order = new int[n];
        boolean[] used = new boolean[n];
        // The path starts at phase 0, whose order entry is already 0.
        used[0] = true;
        for (int k = 1; k < n; k++) {
            int prev = order[k - 1], best = -1;
            float bestD = Float.MAX_VALUE;
            for (int c = 0; c < n; c++) {
                if (used[c]) continue;
                float dx = px[c] - px[prev], dy = py[c] - py[prev], d = dx * dx + dy * dy;
                if (d < bestD) { bestD = d; best = c; }
            }
            order[k] = best;
            used[best] = true;
        }
        return walkCache = order;
    }

    private static int[] walkCache;

    /** HUD readout: the current jitter amplitude, and whether walk order is active. */
    public static String describeJitter() {
        return Math.round(jitterAmp * 100) + "%" + (walkOrder ? " walk" : "");
    }
}
