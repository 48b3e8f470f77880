package dev.refine.refine.scale;

import com.google.gson.JsonObject;

import dev.refine.Initializer;
import dev.refine.config.Config;
import dev.refine.refine.core.GpuFrameTimer;
import dev.refine.refine.framegen.FrameGen;
import dev.refine.refine.smart.Smart;
import dev.refine.refine.smart.SmartRules;
import dev.refine.render.shader.ShaderLoadUtil;
import dev.refine.render.vertex.CustomVertexFormat;
import dev.refine.vulkan.Renderer;
import dev.refine.vulkan.VRenderSystem;
import dev.refine.vulkan.Vulkan;
import dev.refine.vulkan.framebuffer.Framebuffer;
import dev.refine.vulkan.framebuffer.RenderPass;
import dev.refine.vulkan.framebuffer.SwapChain;
import dev.refine.vulkan.memory.MemoryManager;
import dev.refine.vulkan.shader.GraphicsPipeline;
import dev.refine.vulkan.shader.Pipeline;
import dev.refine.vulkan.shader.PipelineState;
import dev.refine.vulkan.shader.Uniforms;
import dev.refine.vulkan.texture.VTextureSelector;
import dev.refine.vulkan.texture.VulkanImage;
import dev.refine.vulkan.util.MappedBuffer;

import java.util.LinkedHashSet;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkImageCopy;

import static org.lwjgl.vulkan.VK10.*;

/**
 * ReFine Scale: renders the world at a reduced resolution into
 * an offscreen scene target and upscales it to the swap chain with an FSR 1
 * pass (EASU/RCAS), optionally with temporal upscaling, FXAA and frame generation.
 *
 * <p>Flow, each frame:
 * <ol>
 *   <li>{@link #onFrameStart()} clears the redirect.</li>
 *   <li>{@link #beginWorld()} begins the small scene target, clearing colour and depth.</li>
 *   <li>The world, hand ({@link #beforeHand()}) and translucents
 *       ({@link #beforeTranslucent()}) render into that scene.</li>
 *   <li>{@link #endWorld()} ends the scene pass and runs the upscale chain into the
 *       real target.</li>
 * </ol>
 */
@SuppressWarnings("unused")
public final class RefineScale {

    // Render-scale floor.
    public static final int MIN_PERCENT = 50;

    /** Live slider value: a percentage of the swap-chain resolution, {@code 50..100}. */
    public static volatile int scalePercent = 100;

    /** CAS sharpening strength, {@code 0} (off) .. {@code 150}. */
    public static volatile int sharpenPercent = 0;

    /**
     * DYNAMIC RESOLUTION: adjusts the render scale against the frame budget, never below
     * {@link #scalePercent}. Runs only while the GPU timer is available.
     */
    public static volatile boolean dynamic = false;

    /**
     * TEMPORAL UPSCALING: replaces the per-frame FSR spatial upscale with accumulation
     * (TAAU) through {@link RefineTemporal}. Off by default.
     */
    public static volatile boolean temporal = false;

    /** FXAA on the output image; skipped while the temporal resolve handles AA. */
    public static volatile boolean fxaa = false;
    private static final float FXAA_EDGE = 0.125f;
    private static final float FXAA_SUBPIXEL = 0.75f;

    // --- scene / upscale targets (lazily sized, recreated on resize) ---------
    private static VulkanImage sceneColor;  // colour; sampled by the EASU pass
    private static VulkanImage handDepth;   // hand-only depth
    private static VulkanImage handDepthView;
    private static VulkanImage opaqueDepth; // opaque-only world depth snapshot (translucent mask)
    private static VulkanImage opaqueDepthView;
    // Whether opaqueDepth currently holds the opaque depth this frame (see beforeTranslucent).
    private static boolean opaqueCopied;
    // Ping-pong world depth pair for temporal; [0] in spatial mode.
    private static final VulkanImage[] worldDepth = new VulkanImage[2];
    private static final VulkanImage[] worldDepthView = new VulkanImage[2];
    private static final Framebuffer[] sceneFbs = new Framebuffer[2];
    private static Framebuffer handFb;
    private static Framebuffer upFb;   // output-resolution intermediate for EASU when CAS or FXAA must follow
    private static Framebuffer aaFb;   // output-resolution intermediate backing FXAA when CAS also runs
    private static Framebuffer sceneFb; // the framebuffer being redirected into (null = not active)
    private static Framebuffer activeFb; // the scene target backing the current pass
    private static boolean sceneTemporal; // mode the scene target was built for; a toggle rebuilds
    private static boolean handDrawn; // hand drew into the small scene this frame
    private static boolean prevDepthValid; // set after a temporal scene frame
    private static int parity; // ping-pong index: current [parity], previous [parity ^ 1]
    /** Clearing pass for the small scene target (clears colour + depth). */
    private static RenderPass clearPass;
    /** Load pass resuming an already-written scene target. */
    private static RenderPass loadPass;
    /** Clear-depth, keep-colour pass opening the hand phase in temporal mode. */
    private static RenderPass handPass;
    /** Pass rendering the EASU intermediate. */
    private static RenderPass upPass;
    /** Pass rendering the FXAA intermediate. */
    private static RenderPass aaPass;
    private static GraphicsPipeline easu;
    private static GraphicsPipeline rcas;
    private static GraphicsPipeline fxaaPipe;
    // Set after the first build failure so a broken shader degrades to unscaled
    // rendering instead of retrying (and throwing) every frame.
    private static boolean pipelinesFailed;

    // --- live redirect state --------------------------------------------------
    /** True between {@link #beginWorld()} and {@link #endWorld()} while redirecting. */
    private static boolean redirecting;



    private static final MappedBuffer SIZE = new MappedBuffer(16);
    private static final MappedBuffer PARAMS = new MappedBuffer(16);

    // --- DYNAMIC RESOLUTION state (see DynamicScale) -----------------------
    private static final DynamicScale.State DYNAMIC = new DynamicScale.State();
    /** Smoothed GPU frame time, ms. */
    private static double gpuEmaMs;
    /** {@code System.nanoTime()} of the last dynamic decision (rate limit). */
    private static long lastDecisionNs;
    /** Level the dynamic state was last seen running for; a change means a world reload. */
    private static Object dynLevel;

    /**
     * Applies a config snapshot. SMART render scale starts at 75% with dynamic resolution
     * on; otherwise the configured percentage is clamped. SMART-owned options are derived
     * through {@link SmartRules}.
     */
    public static void applyConfig(Config config) {
        LinkedHashSet<String> smart = config.smart;
        boolean smartScale = smart.contains("renderScale");
        scalePercent = smartScale ? 75 : clampPercent(config.renderScale);
        dynamic = smartScale || config.dynamicResolution;
        DYNAMIC.reset();
        boolean taau = smart.contains("temporalUpscale")
            ? SmartRules.temporalNow(smartScale, config.renderScale, currentScale() < 0.999f)
            : config.temporalUpscale;
        if (temporal != taau) RefineTemporal.invalidate();
        temporal = taau;
        sharpenPercent = smart.contains("sharpness")
            ? SmartRules.sharpness(temporal, currentScale() < 0.999f)
            : Math.max(0, Math.min(150, config.sharpness));
        fxaa = smart.contains("fxaa") ? SmartRules.fxaa(temporal) : config.fxaa;
        if (!smart.contains("frameGeneration")) FrameGen.setEnabled(config.frameGeneration);
    }

    /** Clamps a percentage to {@code MIN_PERCENT..100}. */
    private static int clampPercent(int p) {
        return Math.max(MIN_PERCENT, Math.min(100, p));
    }

    /**
     * The render scale percentage this frame: the dynamic controller only ever RAISES the
     * configured percentage, never lowers it.
     */
    private static int scalePercentNow() {
        return dynamic && GpuFrameTimer.available()
            ? Math.max(scalePercent, DYNAMIC.percent())
            : scalePercent;
    }

    /** Render scale as a {@code 0.5..1.0} factor against the effective percentage. */
    public static float currentScale() {
        return clampPercent(scalePercentNow()) / 100f;
    }

    /**
     * Mip LOD bias for the render resolution: SMART and dynamic resolution choose the
     * reference percentage, otherwise the slider value is used.
     */
    public static float mipLodBias() {
        int reference;
        if (Smart.on("renderScale")) {
            reference = SmartRules.smartScaleBiasPercent();
        } else if (dynamic) {
            reference = DynamicScale.lodReferencePercent(Math.max(scalePercent, DYNAMIC.percent()));
        } else {
            reference = scalePercent;
        }
        return DynamicScale.lodBias(reference, temporal && !temporalFollowsScale());
    }

    /** True when SMART drives both temporal upscaling and render scale. */
    public static boolean temporalFollowsScale() {
        return Smart.on("temporalUpscale") && Smart.on("renderScale");
    }

    // Switches temporal upscaling, invalidating its history; SMART FXAA follows the mode.
    public static void setTemporal(boolean on) {
        if (temporal == on) return;
        RefineTemporal.invalidate();
        temporal = on;
        if (Smart.on("fxaa")) fxaa = SmartRules.fxaa(on);
    }

    /** True between {@link #beginWorld()} and {@link #endWorld()} while the world is redirected. */
    public static boolean isRedirecting() {
        return redirecting;
    }

    /** Scaling is wanted this frame: below native resolution, or any sharpen/AA/frame-generation pass. */
    private static boolean wanted() {
        return !pipelinesFailed && !Renderer.skipRendering && Renderer.isRecording()
            && (currentScale() < 0.999f || sharpenPercent > 0 || temporal || fxaa || FrameGen.active());
    }

    /**
     * The scene target runs the temporal layout (ping-pong depth, hand and opaque depth)
     * for TAAU or frame generation.
     */
    private static boolean temporalScene() {
        return temporal || FrameGen.active();
    }

    /**
     * Begins the small scene target instead of the swap chain, clearing its
     * colour and depth.
     */
    public static void beginWorld() {
        updateDynamic();
        if (redirecting || !wanted()) return;
        SwapChain swap = Renderer.getInstance().getSwapChain();
        float scale = currentScale();
        // Rounded and floored at 1 so a tiny window never yields a zero-sized image; for example
        // 1920 x 0.75 gives 1440.
        int w = Math.max(1, Math.round(swap.getWidth() * scale));
        int h = Math.max(1, Math.round(swap.getHeight() * scale));
        // Pipelines are checked before any pass is touched, so a build failure returns with the
        // swap-chain pass still open and the frame renders unscaled.
        if (!ensurePipelines()) return;
        boolean full = temporalScene();
        ensureScene(w, h, full);
        // Temporal mode flips the ping-pong slot each frame so [parity ^ 1] still holds last
        // frame's depth; spatial mode always uses slot 0, the only one allocated.
        parity = full ? parity ^ 1 : 0;
        sceneFb = sceneFbs[parity];
        activeFb = sceneFb;
        handDrawn = false;
        opaqueCopied = false;

        Renderer renderer = Renderer.getInstance();
        // Close whatever pass is open before the scene pass begins.
        renderer.endRenderPass();
        // Set before begin so callbacks fired while the pass opens already see the redirect.
        redirecting = true;
        begin(clearPass, sceneFb);
        RefineTemporal.beginWorld(temporal && RefineTemporal.ready(), w, h, scale);
    }

    /** Switches to the hand target: same colour, freshly cleared hand depth. */
    public static void beforeHand() {
        if (!redirecting || handFb == null) return;
        Renderer.getInstance().endRenderPass();
        activeFb = handFb;
        handDrawn = true;
        begin(handPass, handFb);
    }

    /**
     * Snapshots the opaque-only world depth once, just before translucents. Translucents
     * have not drawn yet, so the live world depth holds only opaque surfaces.
     */
    public static void beforeTranslucent() {
        // Runs once per frame, only in TAAU mode, and only while the scene targets exist; later
        // calls in the same frame are no-ops.
        if (!redirecting || !temporal || opaqueDepth == null || opaqueCopied) return;
        Renderer renderer = Renderer.getInstance();
        // If the hand or another target is bound, the world depth may be mid-use or already hold
        // non-opaque content, so no snapshot is taken.
        if (renderer.getBoundFramebufferRefine() != sceneFb) return; // scene not bound
        // A copy cannot be recorded inside a render pass, so the scene pass is closed first and
        // reopened with the load pass afterwards to keep colour and depth.
        renderer.endRenderPass();
        VulkanImage src = worldDepth[parity];
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkCommandBuffer cmd = Renderer.getCommandBuffer();
            src.transitionImageLayout(stack, cmd, VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL);
            opaqueDepth.transitionImageLayout(stack, cmd, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL);
            VkImageCopy.Buffer region = VkImageCopy.calloc(1, stack);
            region.srcSubresource().aspectMask(src.aspect).mipLevel(0).baseArrayLayer(0).layerCount(1);
            region.dstSubresource().aspectMask(src.aspect).mipLevel(0).baseArrayLayer(0).layerCount(1);
            // Source and snapshot are created at the same size in ensureScene, so copying the full
            // source extent stays within the destination.
            region.extent().set(src.width, src.height, 1);
            vkCmdCopyImage(cmd, src.getId(), VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL,
                opaqueDepth.getId(), VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, region);
            opaqueDepth.transitionImageLayout(stack, cmd, VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL);
        }
        opaqueCopied = true;
        begin(loadPass, sceneFb);
    }

    /**
     * Re-binds the active scene target with a load pass if another framebuffer
     * is bound.
     */
    public static void rebindScene() {
        Renderer renderer = Renderer.getInstance();
        // Nothing to do when the active target is already bound; otherwise a load pass keeps what
        // was drawn so far.
        if (renderer.getBoundFramebufferRefine() == activeFb) return;
        renderer.endRenderPass();
        begin(loadPass, activeFb);
    }

    /** Ends the scene pass if it is bound and binds the scene colour as the current texture. */
    public static void bindSceneAsTexture() {
        Renderer renderer = Renderer.getInstance();
        // The pass is ended only if the scene is bound, because sampling an image while it is an
        // attachment of the open pass is not allowed.
        if (renderer.getBoundFramebufferRefine() == activeFb) renderer.endRenderPass();
        readable(sceneColor);
        VTextureSelector.bindTexture(sceneColor);
    }

    /**
     * Maps a full-window viewport onto the smaller active scene target, writing
     * x, y, width, height into {@code out}. Returns false when no remapping applies.
     */
    public static boolean mapViewport(int x, int y, int width, int height, int[] out) {
        if (!redirecting || activeFb == null
            || Renderer.getInstance().getBoundFramebufferRefine() != activeFb) return false;
        SwapChain swap = Renderer.getInstance().getSwapChain();
        // Only full-window viewports are remapped; any other viewport, or a target already at full
        // size, passes through unchanged.
        if (width != swap.getWidth() || height != swap.getHeight() || width == activeFb.getWidth()) return false;
        // Worked example: a 1920x1080 window and a 1440x810 target give 0.75 on both axes, so the
        // offset scales and the size becomes the whole target.
        float sx = (float) activeFb.getWidth() / width;
        float sy = (float) activeFb.getHeight() / height;
        out[0] = Math.round(x * sx);
        out[1] = Math.round(y * sy);
        out[2] = activeFb.getWidth();
        out[3] = activeFb.getHeight();
        return true;
    }

    /**
     * Ends the scene pass, upscales the scene image to the swap chain with the
     * FSR EASU pass, and leaves the main framebuffer rebound for the rest of
     * the frame (post chain, overlays, UI).
     */
    public static void endWorld() {
        if (!redirecting) return;
        // Cleared before anything else, so an early return below still leaves the redirect off for
        // the rest of the frame.
        redirecting = false;

        Renderer renderer = Renderer.getInstance();
        renderer.endRenderPass();

        // Nothing to draw into when the frame is not recording.
        if (!Renderer.isRecording()) return;

        int inW = sceneColor.width;
        int inH = sceneColor.height;
        int outW = renderer.getSwapChain().getWidth();
        int outH = renderer.getSwapChain().getHeight();

        readable(sceneColor);

        // Temporal inputs: the world depth of this frame's scene and the previous frame's.
        VulkanImage depthView = null, prevDepthView = null;
        // Depth inputs exist only when the scene was built in temporal layout; in spatial mode
        // both views stay null.
        if (sceneTemporal) {
            readable(worldDepth[parity]);
            readable(handDepth);
            depthView = worldDepthView[parity];
            prevDepthView = worldDepthView[parity ^ 1];
        }
        boolean scaled = inW != outW || inH != outH;
        // TAA also needs the scene target in temporal layout; a scene still in spatial layout
        // falls back to the spatial path for that frame.
        boolean taa = temporal && sceneTemporal && RefineTemporal.ready();
        // Temporal history is dropped on any non-TAA frame, so it never resumes from stale
        // accumulation.
        if (!taa) RefineTemporal.releaseHistory();
        // Frame generation: the world output goes to an intermediate target that is
        // later composited onto the main target.
        Framebuffer worldOut = FrameGen.active() && sceneTemporal
            ? FrameGen.worldTarget(outW, outH) : null;

        // The slider range 0..150 maps to a strength of 0..1.5.
        float sharpen = sharpenPercent / 100f;
        // Dead zone: don't amplify near-flat areas.
        final float deadZone = 0.03f;

        // Chain: scene -> [TAA resolve | EASU] -> [FXAA] -> [RCAS | EASU | FXAA] -> target.
        State saved = State.capture();
        // GPU scene-cost timer: brackets the whole ReFine chain.
        GpuFrameTimer.mark(GpuFrameTimer.MARK_POST, false);
        try {
            State.fullscreen();

            VulkanImage src = sceneColor;
            boolean mask = false;
            boolean easuFinal = false;  // EASU straight to the swap chain (no CAS/FXAA)
            // TAA already anti-aliases, and a missing FXAA pipeline just skips the pass.
            boolean aa = fxaa && !taa && fxaaPipe != null;
            // Without CAS, FXAA is the last pass and writes straight to the output target, with no
            // intermediate.
            boolean fxaaFinal = aa && sharpen <= 0f;  // FXAA straight to the swap chain (no CAS)
            // FXAA step scales with the upscale ratio, never below 1.
            float fxaaStep = scaled ? Math.max(1f, (float) outW / inW) : 1f;

            if (taa) {
                src = RefineTemporal.resolve(sceneColor, depthView, handDepthView, handDrawn,
                        prevDepthView, prevDepthValid, opaqueDepthView, opaqueCopied,
                        inW, inH, outW, outH);
                releaseUp();
            } else if (scaled && (sharpen > 0f || aa)) {
                ensureUp(outW, outH);
                begin(upPass, upFb);
                draw(easu, sceneColor, inW, inH, outW, outH, 0f, deadZone, sharpen > 0f ? 1f : 0f);
                renderer.endRenderPass();
                readable(upFb.getColorAttachment());
                src = upFb.getColorAttachment();
                // The mask flag tells RCAS that EASU already wrote the values it needs; it is
                // passed to both passes as the third parameter.
                mask = sharpen > 0f;
            } else {
                releaseUp();
                // Scaled with nothing after it: EASU draws straight to the target.
                easuFinal = scaled;
            }

            if (aa && !fxaaFinal) {
                ensureAa(outW, outH);
                begin(aaPass, aaFb);
                draw(fxaaPipe, src, outW, outH, outW, outH, FXAA_EDGE, FXAA_SUBPIXEL, fxaaStep);
                renderer.endRenderPass();
                readable(aaFb.getColorAttachment());
                src = aaFb.getColorAttachment();
            } else {
                releaseAa();
            }

            // With frame generation the final pass draws to the frame-generation target rather
            // than the main target.
            if (worldOut != null) FrameGen.beginWorldOut(worldOut);
            else renderer.getMainPass().rebindMainTarget();
            if (easuFinal) {
                draw(easu, sceneColor, inW, inH, outW, outH, 0f, 0f, 0f);
            } else if (fxaaFinal) {
                draw(fxaaPipe, src, outW, outH, outW, outH, FXAA_EDGE, FXAA_SUBPIXEL, fxaaStep);
            } else {
                // RCAS doubles as the copy pass: with sharpen at 0 and no mask it carries the
                // source straight through, which covers an unscaled frame with no other pass.
                draw(rcas, src, outW, outH, outW, outH, sharpen, deadZone, mask ? 1f : 0f);
            }
            if (worldOut != null) {
                // Copy the captured world output onto the main target, then hand the
                // depth inputs to frame generation.
                renderer.endRenderPass();
                readable(worldOut.getColorAttachment());
                renderer.getMainPass().rebindMainTarget();
                // A zero-strength RCAS draw copies the captured world output onto the main target.
                draw(rcas, worldOut.getColorAttachment(), outW, outH, outW, outH, 0f, 0f, 0f);
                FrameGen.worldRendered(depthView, handDepthView, handDrawn, inW, inH);
            }
            GpuFrameTimer.mark(GpuFrameTimer.MARK_POST, true);
        } finally {
            saved.restore();
        }
        // The previous depth is valid only after a temporal scene frame.
        prevDepthValid = sceneTemporal;
    }

    /**
     * Clears the redirect at the new frame and frees the scaling targets once
     * scaling is no longer wanted.
     */
    public static void onFrameStart() {
        redirecting = false;
        // Frees targets only while recording, since the release paths reference frame ops and
        // framebuffers tied to the live frame.
        if (!wanted()
            && (sceneColor != null || upFb != null) && Renderer.isRecording()) {
            releaseScene();
            releaseUp();
            releaseAa();
            RefineTemporal.releaseHistory();
        }
    }

    // ---------------------------------------------------------------------
    // DYNAMIC RESOLUTION
    // ---------------------------------------------------------------------

    /**
     * One controller step against the GPU scene timer. Resets when dynamic is off or the
     * timer is unavailable. On world change (a level swap) the controller, the EMA and the
     * decision timestamp reset.
     */
    private static void updateDynamic() {
        Minecraft mc = Minecraft.m_91087_();
        if (!dynamic || !GpuFrameTimer.available()) {
            DYNAMIC.reset();
            gpuEmaMs = 0;
            lastDecisionNs = 0;
            // Tracked even while dynamic mode is off, so turning it on in the same level does not
            // trigger a second reset.
            dynLevel = mc.f_91073_;
            return;
        }
        // Compared by identity: a new level object means a world change, and the controller
        // restarts from scratch.
        if (mc.f_91073_ != dynLevel) {
            dynLevel = mc.f_91073_;
            DYNAMIC.reset();
            gpuEmaMs = 0;
            lastDecisionNs = 0;
        }
        double budget = budgetMs();
        double gpu = GpuFrameTimer.lastFrameMs();
        // Samples that can't be judged against the budget are skipped completely.
        if (!DynamicScale.sampleUsable(gpu, budget)) return;
        // Warmup samples are counted but not fed into the EMA.
        if (DYNAMIC.warmingUp()) {
            DYNAMIC.noteSample();
            return;
        }
        // The first usable sample seeds the average; after that each sample moves it 15% of the
        // way. For example, at 10 ms a 20 ms sample gives 11.5 ms.
        gpuEmaMs = gpuEmaMs <= 0 ? gpu : gpuEmaMs + 0.15 * (gpu - gpuEmaMs);
        long now = System.nanoTime();
        // At most one decision every 250 ms.
        if (now - lastDecisionNs < 250_000_000L) return;
        lastDecisionNs = now;
        // The load is passed as a ratio of the budget; for example 8 ms against a 16.7 ms budget
        // is about 0.48.
        DYNAMIC.evaluate(gpuEmaMs / budget, now, scalePercent);
    }

    /**
     * The frame budget the controller aims at, ms: the frame-rate limit (capped by the
     * refresh rate when the second option is on), or the refresh rate when uncapped
     * (>= 260, the vanilla maximum). Frame generation halves both targets, since the
     * aim is the rendered rate.
     */
    public static double budgetMs() {
        Minecraft mc = Minecraft.m_91087_();
        int limit = mc.f_91066_.m_232035_().m_231551_();
        // The refresh rate is floored at 30 so a rate that reads 0 or very low never produces a
        // tiny budget.
        int hz = Math.max(30, mc.m_91268_().m_85377_());
        if (FrameGen.active()) hz = Math.max(30, hz / 2);
        boolean vsync = mc.f_91066_.m_231817_().m_231551_();
        // With frame generation a capped limit of 120 becomes 60 rendered frames, never below 10.
        if (limit < 260 && FrameGen.active()) limit = Math.max(10, limit / 2);
        int fps = limit < 260
            ? Math.min(limit, vsync ? hz : limit)
            : hz;
        if (Smart.on("renderScale")) fps = SmartRules.qualityFps(fps);
        // Never budget below 10 fps.
        return 1000.0 / Math.max(10, fps);
    }

    /** The frame budget, never shorter than a 144 fps frame. */
    public static double qualityBudgetMs() {
        // 1000 / 144 is about 6.94 ms, so limits above 144 fps are budgeted as 144.
        return Math.max(budgetMs(), 1000.0 / 144);
    }

    // ---------------------------------------------------------------------
    // PIPELINES
    // ---------------------------------------------------------------------

    /**
     * Builds the EASU/RCAS pipelines and, if available, FXAA once; a failure disables
     * scaling for the session.
     */
    private static boolean ensurePipelines() {
        // FXAA is not part of this check; once EASU and RCAS exist, a failed FXAA build is never
        // retried.
        if (easu != null && rcas != null) return true;
        if (pipelinesFailed) return false;
        try {
            // These names bind the shader uniforms to SIZE and PARAMS, which draw() fills before
            // every pass.
            Uniforms.vec4f_uniformMap.put("RefineScaleSize", () -> SIZE);
            Uniforms.vec4f_uniformMap.put("RefineScaleParams", () -> PARAMS);
            easu = createPipeline("refine_easu");
            rcas = createPipeline("refine_rcas");
            // A missing FXAA must not take EASU/RCAS down with it.
            try {
                fxaaPipe = createPipeline("refine_fxaa");
            } catch (Throwable t) {
                Initializer.LOGGER.error("ReFine FXAA unavailable", t);
            }
            Initializer.LOGGER.info("ReFine Scale: FSR 1 EASU/RCAS pipelines ready");
            return true;
        } catch (Throwable t) {
            pipelinesFailed = true;
            Initializer.LOGGER.error("ReFine Scale disabled: upscale pipelines could not be created", t);
            return false;
        }
    }

    /** Builds one fullscreen pipeline from the "basic" shader set. */
    public static GraphicsPipeline createPipeline(String name) {
        Pipeline.Builder builder = new Pipeline.Builder(CustomVertexFormat.NONE, name);
        JsonObject config = ShaderLoadUtil.getJsonConfig("basic", name);
        builder.parseBindings(config);
        ShaderLoadUtil.loadShaders(builder, config, name, "basic");
        return builder.createGraphicsPipeline();
    }

    // ---------------------------------------------------------------------
    // TARGETS
    // ---------------------------------------------------------------------

    /**
     * (Re)creates the scene target for a resolution AND mode. In temporal mode a
     * second world depth joins for the ping-pong history, plus hand-only and
     * opaque-only depth targets with sampleable views.
     */
    private static void ensureScene(int w, int h, boolean full) {
        // Rebuilds only when size or mode changes; a temporal toggle alone also rebuilds, because
        // the spatial layout has a single depth image and no hand or opaque targets.
        if (sceneColor != null && sceneColor.width == w && sceneColor.height == h && sceneTemporal == full) return;
        releaseScene();
        int depthFormat = Vulkan.getDefaultDepthFormat();
        sceneColor = VulkanImage.builder(w, h)
            .setFormat(VK_FORMAT_R8G8B8A8_UNORM)
            .setUsage(VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT | VK_IMAGE_USAGE_SAMPLED_BIT)
            .setLinearFiltering(true)
            .setClamp(true)
            .createVulkanImage();

        // Spatial mode allocates only slot 0; slot 1 stays null, which is why beginWorld pins
        // parity to 0 when the scene is not temporal.
        for (int i = 0; i < (full ? 2 : 1); i++) {
            worldDepth[i] = VulkanImage.createDepthImage(depthFormat, w, h,
                VK_IMAGE_USAGE_DEPTH_STENCIL_ATTACHMENT_BIT | VK_IMAGE_USAGE_SAMPLED_BIT | (full ? VK_IMAGE_USAGE_TRANSFER_SRC_BIT : 0),
                false, true);
            sceneFbs[i] = Framebuffer.builder(sceneColor, worldDepth[i]).build();
            if (full) worldDepthView[i] = depthView(worldDepth[i]);
        }
        if (full) {
            handDepth = VulkanImage.createDepthImage(depthFormat, w, h,
                VK_IMAGE_USAGE_DEPTH_STENCIL_ATTACHMENT_BIT | VK_IMAGE_USAGE_SAMPLED_BIT, false, true);
            handDepthView = depthView(handDepth);
            handFb = Framebuffer.builder(sceneColor, handDepth).build();
            // Opaque-only depth snapshot: written mid-scene via vkCmdCopyImage, so it carries
            // TRANSFER_DST, and is sampled afterwards.
            opaqueDepth = VulkanImage.createDepthImage(depthFormat, w, h,
                VK_IMAGE_USAGE_DEPTH_STENCIL_ATTACHMENT_BIT | VK_IMAGE_USAGE_SAMPLED_BIT | VK_IMAGE_USAGE_TRANSFER_DST_BIT,
                false, true);
            opaqueDepthView = depthView(opaqueDepth);
        }
        sceneTemporal = full;
        // Parity restarts at 0 and the previous-depth flag clears, so the first frame after a
        // rebuild never samples a depth image from the old allocation.
        parity = 0;
        prevDepthValid = false;

        // Passes are built once from slot 0 and reused across rebuilds; this relies on later scene
        // targets keeping the same colour and depth formats.
        if (clearPass == null) {
            // The scene framebuffers share formats, so one template builds every pass;
            // each bind sets the active framebuffer.
            RenderPass.Builder b = RenderPass.builder(sceneFbs[0]);
            b.getColorAttachmentInfo().setOps(VK_ATTACHMENT_LOAD_OP_CLEAR, VK_ATTACHMENT_STORE_OP_STORE)
                .setFinalLayout(VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL);
            b.getDepthAttachmentInfo().setOps(VK_ATTACHMENT_LOAD_OP_CLEAR, VK_ATTACHMENT_STORE_OP_STORE);
            clearPass = b.build();
            b = RenderPass.builder(sceneFbs[0]);
            b.getColorAttachmentInfo().setOps(VK_ATTACHMENT_LOAD_OP_LOAD, VK_ATTACHMENT_STORE_OP_STORE)
                .setFinalLayout(VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL);
            b.getDepthAttachmentInfo().setOps(VK_ATTACHMENT_LOAD_OP_LOAD, VK_ATTACHMENT_STORE_OP_STORE);
            loadPass = b.build();
            // Hand template: color loads (world content under the hand), depth clears.
            b = RenderPass.builder(sceneFbs[0]);
            b.getColorAttachmentInfo().setOps(VK_ATTACHMENT_LOAD_OP_LOAD, VK_ATTACHMENT_STORE_OP_STORE)
                .setFinalLayout(VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL);
            b.getDepthAttachmentInfo().setOps(VK_ATTACHMENT_LOAD_OP_CLEAR, VK_ATTACHMENT_STORE_OP_STORE);
            handPass = b.build();
        }
    }

    /**
     * A depth-aspect view wrapper over a scene depth image, for the temporal
     * samplers. It shares the image, so it is freed through {@link #freeView},
     * never through {@code free()}.
     */
    private static VulkanImage depthView(VulkanImage depth) {
        // The depth aspect alone is needed because a combined depth-stencil image cannot be
        // sampled through a view covering both aspects.
        long view = VulkanImage.createImageView(depth.getId(), depth.format, VK_IMAGE_ASPECT_DEPTH_BIT, 1);
        // The wrapper reuses the depth image's handle and owns only the view; freeing it as an
        // image would release the shared image twice.
        VulkanImage v = new VulkanImage(depth.getId(), depth.format, 1,
            depth.width, depth.height, depth.formatSize, 0, view);
        v.updateTextureSampler(false, true, false);
        v.setCurrentLayout(VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL);
        return v;
    }

    /** Destroys the view a depth view wrapper owns, deferred to a frame op. */
    private static void freeView(VulkanImage v) {
        if (v == null) return;
        long view = v.getImageView();
        // Destruction waits for the frame op, so command buffers still in flight never reference a
        // destroyed view.
        MemoryManager.getInstance().addFrameOp(() -> vkDestroyImageView(Vulkan.getVkDevice(), view, null));
    }

    /** (Re)creates the EASU intermediate at the output resolution. */
    private static void ensureUp(int w, int h) {
        if (upFb != null && upFb.getWidth() == w && upFb.getHeight() == h) return;
        // The old target is freed only after the replacement and pass are set up, so the pass
        // never points at a freed framebuffer.
        Framebuffer old = upFb;
        upFb = Framebuffer.builder(w, h, 1, false)
            .setLinearFiltering(true)
            .build();
        if (upPass == null) {
            RenderPass.Builder b = RenderPass.builder(upFb);
            // DONT_CARE is enough because the fullscreen pass writes every pixel.
            b.getColorAttachmentInfo().setOps(VK_ATTACHMENT_LOAD_OP_DONT_CARE, VK_ATTACHMENT_STORE_OP_STORE)
                .setFinalLayout(VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL);
            upPass = b.build();
        } else {
            upPass.setFramebuffer(upFb);
        }
        if (old != null) old.cleanUp();
    }

    private static void releaseScene() {
        if (sceneColor == null) return;
        // Both slots are walked even in spatial mode; null entries are skipped.
        for (int i = 0; i < 2; i++) {
            // cleanUp(false) is used because the colour and depth images are shared and are freed
            // one by one below.
            if (sceneFbs[i] != null) sceneFbs[i].cleanUp(false);
            if (worldDepth[i] != null) worldDepth[i].free();
            freeView(worldDepthView[i]);
            sceneFbs[i] = null;
            worldDepth[i] = null;
            worldDepthView[i] = null;
        }
        if (handFb != null) handFb.cleanUp(false);
        if (handDepth != null) handDepth.free();
        freeView(handDepthView);
        handFb = null;
        handDepthView = null;
        handDepth = null;
        if (opaqueDepth != null) opaqueDepth.free();
        freeView(opaqueDepthView);
        opaqueDepthView = null;
        opaqueDepth = null;
        opaqueCopied = false;
        sceneColor.free();
        sceneColor = null;
        activeFb = null;
        sceneFb = null;
        prevDepthValid = false;
    }

    /** (Re)creates the FXAA intermediate at the output resolution (CAS-on chains only). */
    private static void ensureAa(int w, int h) {
        if (aaFb != null && aaFb.getWidth() == w && aaFb.getHeight() == h) return;
        Framebuffer old = aaFb;
        aaFb = Framebuffer.builder(w, h, 1, false)
            .setLinearFiltering(false)
            .build();
        // Unlike upPass, the existing aaPass is not re-pointed here; begin() sets the framebuffer
        // on every use anyway.
        if (aaPass == null) {
            RenderPass.Builder b = RenderPass.builder(aaFb);
            b.getColorAttachmentInfo().setOps(VK_ATTACHMENT_LOAD_OP_DONT_CARE, VK_ATTACHMENT_STORE_OP_STORE)
                .setFinalLayout(VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL);
            aaPass = b.build();
        }
        if (old != null) old.cleanUp();
    }

    private static void releaseAa() {
        if (aaFb != null) {
            aaFb.cleanUp();
            aaFb = null;
        }
    }

    private static void releaseUp() {
        if (upFb != null) {
            upFb.cleanUp();
            upFb = null;
        }
    }

    /** Full teardown: pipelines, passes, targets, history. */
    public static void cleanUp() {
        releaseScene();
        releaseUp();
        RefineTemporal.cleanUp();
        FrameGen.cleanUp();
        if (clearPass != null) {
            clearPass.cleanUp();
            loadPass.cleanUp();
            handPass.cleanUp();
            clearPass = loadPass = handPass = null;
        }
        releaseAa();
        if (upPass != null) {
            upPass.cleanUp();
            upPass = null;
        }
        if (aaPass != null) {
            aaPass.cleanUp();
            aaPass = null;
        }
        if (fxaaPipe != null) {
            fxaaPipe.cleanUp();
            fxaaPipe = null;
        }
        if (easu != null) {
            easu.cleanUp();
            easu = null;
        }
        if (rcas != null) {
            rcas.cleanUp();
            rcas = null;
        }
    }

    /** Opens a render pass on the given framebuffer. */
    public static void begin(RenderPass pass, Framebuffer fb) {
        // Passes are shared templates, so the target framebuffer must be set before every begin.
        pass.setFramebuffer(fb);
        Renderer.getInstance().beginRendering(pass, fb);
    }

    /** Transitions the image to a shader-readable layout unless it is already there. */
    public static void readable(VulkanImage image) {
        if (image.getCurrentLayout() == VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL) return;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            image.readOnlyLayout(stack, Renderer.getCommandBuffer());
        }
    }

    /**
     * Binds the pipeline, uploads its uniforms and draws the fullscreen triangle.
     * The pipeline's vertex stage must cover gl_VertexIndex {0, 1, 2}.
     */
    public static void drawFullscreen(GraphicsPipeline pipeline) {
        Renderer renderer = Renderer.getInstance();
        renderer.bindGraphicsPipeline(pipeline);
        renderer.uploadAndBindUBOs(pipeline);
        VkCommandBuffer cmd = Renderer.getCommandBuffer();
        // Three vertices with no vertex buffer; the pipeline is built with the NONE vertex format.
        vkCmdDraw(cmd, 3, 1, 0, 0);
    }

    private static void draw(GraphicsPipeline pipeline, VulkanImage src,
                             int inW, int inH, int outW, int outH,
                             float amount, float deadZone, float flag) {
        // SIZE holds input and output sizes; PARAMS holds strength, dead zone and a per-pass flag,
        // with the last float padding the vec4.
        SIZE.putFloat(0, inW);
        SIZE.putFloat(4, inH);
        SIZE.putFloat(8, outW);
        SIZE.putFloat(12, outH);
        PARAMS.putFloat(0, amount);
        PARAMS.putFloat(4, deadZone);
        PARAMS.putFloat(8, flag);
        PARAMS.putFloat(12, 0f);
        VTextureSelector.bindTexture(0, src);
        drawFullscreen(pipeline);
    }

    /**
     * The pipeline state the fullscreen passes change (depth, blend, cull, colour mask,
     * logic-op, topology, polygon mode in VRenderSystem; the texture slots via
     * VTextureSelector), captured before the passes and restored after.
     */
    public record State(boolean depthTest, boolean depthMask, boolean cull,
                         int colorMask, boolean logicOp, int topology, int polygonMode,
                         boolean blend, VulkanImage[] textures) {
        /**
         * Only the first six texture slots are saved and restored.
         */
        private static final int TEXTURES = 6;

        public static State capture() {
            // Every slot is restored afterwards, including any that were empty at capture.
            VulkanImage[] tex = new VulkanImage[TEXTURES];
            for (int i = 0; i < TEXTURES; i++) tex[i] = VTextureSelector.getBoundTexture(i);
            return new State(VRenderSystem.depthTest, VRenderSystem.depthMask, VRenderSystem.cull,
                VRenderSystem.colorMask, VRenderSystem.logicOp, VRenderSystem.topology,
                VRenderSystem.polygonMode, PipelineState.blendInfo.enabled, tex);
        }

        /** Clean fullscreen state for the pass: no depth, no blend, no cull. */
        public static void fullscreen() {
            VRenderSystem.depthTest = false;
            VRenderSystem.depthMask = false;
            VRenderSystem.cull = false;
            VRenderSystem.colorMask = PipelineState.ColorMask.getColorMask(true, true, true, true);
            VRenderSystem.logicOp = false;
            VRenderSystem.polygonMode = 0;
            VRenderSystem.setPrimitiveTopologyGL(GL11.GL_TRIANGLES);
            PipelineState.blendInfo.enabled = false;
        }

        public void restore() {
            VRenderSystem.depthTest = depthTest;
            VRenderSystem.depthMask = depthMask;
            VRenderSystem.cull = cull;
            VRenderSystem.colorMask = colorMask;
            VRenderSystem.logicOp = logicOp;
            VRenderSystem.topology = topology;
            VRenderSystem.polygonMode = polygonMode;
            PipelineState.blendInfo.enabled = blend;
            for (int i = 0; i < TEXTURES; i++) VTextureSelector.bindTexture(i, textures[i]);
        }
    }

    /** Compact label for the debug HUD, or null while scaling is off. */
    public static String describe() {
        // While redirecting the label stays visible even after wanted() turns false later in the
        // frame.
        if (!wanted() && !redirecting) return null;
        int p = Math.round(currentScale() * 100);
        StringBuilder s = new StringBuilder();
        if (dynamic) s.append("Dyn ");
        s.append(p).append('%');
        if (temporal) s.append(" TAAU");
        else if (fxaa) s.append(" FXAA");
        if (sharpenPercent > 0) s.append(" · CAS ").append(sharpenPercent);
        if (FrameGen.active()) s.append(" · FG x2");
        return s.toString();
    }
}
