package dev.refine.refine.smart;

import dev.refine.Initializer;
import dev.refine.config.Config;
import dev.refine.config.option.Options;
import dev.refine.refine.bench.PresetBenchmark;
import dev.refine.refine.core.GpuFrameTimer;
import dev.refine.refine.framegen.FrameGen;
import dev.refine.refine.lod.LodSystem;
import dev.refine.refine.scale.RefineScale;
import dev.refine.refine.sync.FramePacer;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.VideoSettingsScreen;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * The in-game half of {@link Smart}. Applies and restores every vanilla setting Smart may change:
 *
 * <ul>
 *   <li><b>Static knobs</b> (biome blend, render/simulation distance, graphics, ambient occlusion, mipmaps,
 *       culling) are set once per session when the world is joined.</li>
 *   <li><b>Live knobs</b> (particles, clouds, entity distance, entity shadows) follow the quality
 *       governor every tick.</li>
 * </ul>
 *
 * @see OptionSnapshot
 */
public final class SmartTuner {

	/** Turns the frame cost against the budget into a quality step. */
	private static final SmartRules.Governor GOVERNOR = new SmartRules.Governor();
	/** Frame generation switches on/off behind a hysteresis band so a borderline machine cannot oscillate. */
	private static final SmartRules.Hysteresis FRAME_GEN = new SmartRules.Hysteresis(6000, 4000, 20000);
	/** Low latency switches on/off behind its own hysteresis band. */
	private static final SmartRules.Hysteresis LOW_LATENCY = new SmartRules.Hysteresis(2000, 2000, 5000);
	/** Temporal upsampling follows whether the render scale is below native. */
	private static final SmartRules.Hysteresis TAAU = new SmartRules.Hysteresis(0, SmartRules.TAAU_OFF_MS, SmartRules.TAAU_COOLDOWN_MS);

	private static long lastFrameNs;

	/** Smoothed wall-clock frame interval. */
	private static double intervalMs;
	/** Quality-relevant frame cost. */
	private static double costMs;
	/** Frame-time budget for {@link #costMs}; overload above it lowers quality. */
	private static double budgetMs;

	private static boolean staticApplied;

	/** Smart was on at the last tick. */
	private static boolean tunerActive;

	/** Grace window after joining before frame times count. */
	private static final long JOIN_GRACE_MS = 10_000;
	private static long joinedMs;

	/** One restore channel per setting Smart may mutate. */
	private static final List<OptionSnapshot> CHANNELS = List.of(
			new OptionSnapshot("biomeBlend",
					() -> options().m_232121_().m_231551_(),
					v -> {
						options().m_232121_().m_231514_((Integer) v);
						Minecraft mc = Minecraft.m_91087_();
						// Chunks are rebuilt only with a world loaded, so the new blend shows
						// there; without one there is nothing to rebuild.
						if (mc.f_91073_ != null) {
							mc.f_91060_.m_109818_();
						}
					}),
			new OptionSnapshot("renderDistance",
					() -> options().m_231984_().m_231551_(),
					v -> options().m_231984_().m_231514_((Integer) v)),
			new OptionSnapshot("simulationDistance",
					() -> options().m_232001_().m_231551_(),
					v -> options().m_232001_().m_231514_((Integer) v)),
			new OptionSnapshot("graphics",
					() -> options().m_232060_().m_231551_(),
					v -> options().m_232060_().m_231514_((GraphicsStatus) v)),
			new OptionSnapshot("particles",
					() -> options().m_231929_().m_231551_(),
					v -> options().m_231929_().m_231514_((ParticleStatus) v)),
			new OptionSnapshot("clouds",
					() -> options().m_232050_().m_231551_(),
					v -> options().m_232050_().m_231514_((CloudStatus) v)),
			new OptionSnapshot("ambientOcclusion",
					() -> Initializer.CONFIG == null ? 0 : Initializer.CONFIG.ambientOcclusion,
					v -> Options.applyAmbientOcclusion((Integer) v)),
			new OptionSnapshot("mipmaps",
					() -> options().m_232119_().m_231551_(),
					v -> Options.applyMipmaps((Integer) v)),
			new OptionSnapshot("entityDistance",
					() -> options().m_232018_().m_231551_(),
					v -> options().m_232018_().m_231514_((Double) v)),
			new OptionSnapshot("entityShadows",
					() -> options().m_231818_().m_231551_(),
					v -> options().m_231818_().m_231514_((Boolean) v)),
			new OptionSnapshot("culling",
					() -> Initializer.CONFIG == null ? 2 : Initializer.CONFIG.advCulling,
					v -> {
						// Without a config there is nowhere to store culling and the value is
						// dropped; the getter then reports 2.
						if (Initializer.CONFIG != null) {
							Initializer.CONFIG.advCulling = (Integer) v;
						}
					}));

	private static final Map<String, OptionSnapshot> BY_ID = buildById();

	private static long rdHeadroomSince = -1L;
	private static long rdOverloadSince = -1L;
	private static long rdChangedMs;
	/**
	 * Starts far in the past so the 120 s no-regrow check passes at once; halving keeps now -
	 * rdDownMs from overflowing.
	 */
	private static long rdDownMs = Long.MIN_VALUE / 2;
	private static long heapWindowStartMs;

	private static final long RD_SETTLE_MS = 10_000L;
	private static final long RD_NO_REGROW_MS = 120_000L;

	private static long heapWindowMin = Long.MAX_VALUE;
	private static long heapLive = -1L;

	private SmartTuner() {
	}

	private static Map<String, OptionSnapshot> buildById() {
		Map<String, OptionSnapshot> byId = new HashMap<>();
		for (OptionSnapshot channel : CHANNELS) {
			// put returns the value it replaced, so a non-null result means two channels share an
			// id. This check runs while the class loads and stops it loading.
			if (byId.put(channel.id(), channel) != null) {
				throw new IllegalStateException("duplicate Smart restore channel: " + channel.id());
			}
		}
		// An immutable copy, so the lookup cannot change after load.
		return Map.copyOf(byId);
	}

	public static void register() {
		selfCheck();

		MinecraftForge.EVENT_BUS.addListener(SmartTuner::onFrame);
		MinecraftForge.EVENT_BUS.addListener(SmartTuner::onTick);
		MinecraftForge.EVENT_BUS.addListener(SmartTuner::onScreenClosing);
	}

	/** Channel ids, in table order. */
	static List<String> channelIds() {
		return CHANNELS.stream().map(OptionSnapshot::id).toList();
	}

	/**
	 * Logs an error when the restore table does not match {@code SmartRules.MUTATED_OPTIONS} or holds
	 * duplicate ids.
	 */
	private static void selfCheck() {
		List<String> ids = channelIds();
		// The check needs the same ids in the same order; a mismatch is only logged and does not
		// stop registration.
		if (!ids.equals(SmartRules.MUTATED_OPTIONS)) {
			Initializer.LOGGER.error("ReFine Smart: restore table {} does not match SmartRules.MUTATED_OPTIONS {}", ids, SmartRules.MUTATED_OPTIONS);
		}
		if (BY_ID.size() != CHANNELS.size()) {
			Initializer.LOGGER.error("ReFine Smart: {} restore channels but {} distinct ids", CHANNELS.size(), BY_ID.size());
		}
	}

	/**
	 * Restores every channel and re-applies the static settings on the next tick; the hysteresis bands
	 * restart from the current states.
	 */
	public static void invalidate() {
		restoreAll("settings applied");
		staticApplied = false;
		FRAME_GEN.reset(FrameGen.active());
		LOW_LATENCY.reset(FramePacer.lowLatency);
		TAAU.reset(RefineScale.temporal);
	}

	/**
	 * Like {@link #invalidate()}, but also resets the governor and the render-distance and heap state.
	 */
	public static void resetGovernor() {
		restoreAll("reset");
		staticApplied = false;
		GOVERNOR.reset();
		FRAME_GEN.reset(FrameGen.active());
		LOW_LATENCY.reset(FramePacer.lowLatency);
		TAAU.reset(RefineScale.temporal);
		rdOverloadSince = -1L;
		rdHeadroomSince = -1L;
		rdChangedMs = 0L;
		rdDownMs = Long.MIN_VALUE / 2;
		heapLive = -1L;
		heapWindowMin = Long.MAX_VALUE;
	}

	/**
	 * 0 at the player's settings, rising as Smart sheds detail.
	 */
	public static int qualityStep() {
		return GOVERNOR.level();
	}

	/**
	 * Samples the wall-clock frame interval.
	 */
	private static void onFrame(TickEvent.RenderTickEvent e) {
		if (e.phase != TickEvent.Phase.START) {
			return;
		}
		long now = System.nanoTime();
		double ms = (now - lastFrameNs) / 1e6;
		lastFrameNs = now;
		// Close the stall accounting of the frame that just ended.
		FramePacer.endFrameStalls();
		// A zero or negative gap means lastFrameNs was still 0 or the clock did not move; anything
		// over 250 ms is a stall that would drag the average for seconds.
		if (ms <= 0 || ms > 250) {
			return; // first frame or a hitch; the smoothed value is kept
		}
		// Exponential smoothing with weight 0.05: from 16.0 ms, one 26.0 ms frame moves the value
		// to 16.5 ms. The first accepted sample seeds it directly.
		intervalMs = intervalMs <= 0 ? ms : intervalMs + 0.05 * (ms - intervalMs);
	}

	/** Runs the tuner once per client tick. */
	private static void onTick(TickEvent.ClientTickEvent e) {
		if (e.phase != TickEvent.Phase.END) {
			return;
		}
		Config config = Initializer.CONFIG;
		if (config == null) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		long now = Util.m_137550_();
		int hz = mc.m_91268_().m_85377_();
		boolean smart = config.smart != null && !config.smart.isEmpty();

		// Track the vanilla value of every channel Smart does not mutate, so an edit made there
		// survives a later restore.
		observeBaselines(config);

		// Clean-up runs once, on the first tick after Smart turns off; tunerActive stops it
		// repeating.
		if (!smart) {
			if (tunerActive) {
				tunerActive = false;
				staticApplied = false;
				restoreAll("Smart disabled");
				GOVERNOR.reset();
				if (FrameGen.active() && !config.frameGeneration) {
					FrameGen.setEnabled(false);
				}
				// Hand low latency back to the configured value.
				FramePacer.lowLatency = config.lowLatency;
			}
			return;
		}
		tunerActive = true;

		// No world loaded: every tick restores the channels and drops the governor, so joining a
		// world starts from the player's values.
		if (mc.f_91073_ == null) {
			// No world: restore everything and drop frame generation and low latency.
			staticApplied = false;
			restoreAll("world unload");
			GOVERNOR.reset();
			// Frame generation is dropped only when Smart holds it and its band had it on, leaving
			// a manual setting untouched.
			if (Smart.on("frameGeneration") && FRAME_GEN.on()) {
				FRAME_GEN.reset(false);
				FrameGen.setEnabled(false);
			}
			LOW_LATENCY.reset(false);
			if (Smart.on("lowLatency")) {
				FramePacer.lowLatency = false;
			}
			TAAU.reset(false);
			applyFrameLimit(mc, hz); // the frame limit applies in menus too
			return;
		}

		// Record the player's values of the settings Smart mutates.
		trackSmart(config);

		if (!staticApplied) {
			applyStatic(mc, config);
			staticApplied = true;
			// The join grace counts from when the static settings are applied, which also covers a
			// re-apply after invalidate().
			joinedMs = now;
		}

		// Only unpaused play without a screen (or a running benchmark) counts, after the join grace.
		boolean inGame = mc.f_91080_ == null || PresetBenchmark.running();
		boolean playing = mc.f_91074_ != null && inGame && !mc.m_91104_() && (now - joinedMs) > JOIN_GRACE_MS;

		// GPU frame time where available, else 0.
		double gpuMs = GpuFrameTimer.available() ? GpuFrameTimer.smoothedMs() : 0.0;
		// Pacer waits and stalls are not frame cost.
		double waitMs = (FramePacer.enabled ? FramePacer.waitMs() : 0.0) + FramePacer.stallMs();
		// At least 0.1 ms of the interval always counts as work.
		double clampedWaitMs = Math.min(waitMs, Math.max(0.0, intervalMs - 0.1));
		double cpuMs = SmartRules.cpuMs(intervalMs, clampedWaitMs);
		costMs = SmartRules.frameCost(intervalMs, clampedWaitMs, gpuMs);
		double costFps = costMs > 0 ? 1000.0 / costMs : 0.0;

		// Decisions only while playing and once a cost has been measured.
		boolean measured = playing && costMs > 0;

		if (Smart.on("frameGeneration")) {
			boolean on = FrameGen.active();
			if (measured) {
				on = FRAME_GEN.update(SmartRules.frameGenWanted(costFps, hz),
						SmartRules.frameGenUnwanted(costFps, hz), now);
			}
			FrameGen.setEnabled(on);
		}

		applyFrameLimit(mc, hz);

		if (Smart.on("lowLatency") && measured) {
			boolean fg = FrameGen.active();
			double budget = RefineScale.budgetMs();
			FramePacer.lowLatency = LOW_LATENCY.update(
					SmartRules.lowLatencyWanted(fg, gpuMs, cpuMs, budget),
					SmartRules.lowLatencyUnwanted(fg, gpuMs, cpuMs, budget), now);
		}

		if (RefineScale.temporalFollowsScale()) {
			// Scales within 0.001 of 1.0 count as native, so float rounding does not turn temporal
			// upsampling on.
			boolean below = RefineScale.currentScale() < 0.999f;
			// Both conditions come from one test, so the band only delays each switch; it cannot
			// hold a middle state.
			RefineScale.setTemporal(TAAU.update(below, !below, now));
		}

		// Sharpness changes only while playing, so menus and the join grace leave it as it is.
		if (Smart.on("sharpness") && playing) {
			RefineScale.sharpenPercent = SmartRules.sharpness(RefineScale.temporal, RefineScale.currentScale() < 0.999f);
		}
		budgetMs = RefineScale.qualityBudgetMs();

		// While render distance is above its base, the load fed to the governor is capped at 0.9.
		boolean rdBonus = Smart.on("renderDistance") && mc.f_91066_.m_231984_().m_231551_() > Smart.renderDistance();
		if (measured) {
			// Capping the load at 0.9 while render distance is above base keeps the governor from
			// cutting other quality for a bonus the render-distance logic can undo itself.
			GOVERNOR.update(rdBonus ? Math.min(costMs / budgetMs, 0.9) : (costMs / budgetMs), now);
		}
		int level = GOVERNOR.level();

		adaptRenderDistance(mc, now, measured, level);

		if (Smart.on("particles")) {
			set("particles", SmartRules.reducedParticles(level) ? ParticleStatus.DECREASED : ParticleStatus.ALL);
		}
		if (Smart.on("clouds")) {
			set("clouds", SmartRules.fastClouds(level) ? CloudStatus.FAST : CloudStatus.FANCY);
		}
		if (Smart.on("entityDistance")) {
			set("entityDistance", SmartRules.entityDistance(level) / 100.0);
		}
		if (Smart.on("entityShadows")) {
			set("entityShadows", SmartRules.entityShadows(level));
		}
	}

	/**
	 * Put every channel back to what the player set.
	 *
	 * @return how many channels were put back
	 */
	private static int restoreAll(String why) {
		Config config = Initializer.CONFIG;
		LinkedHashSet<String> smart = config == null ? null : config.smart;
		int restored = 0;
		for (OptionSnapshot channel : CHANNELS) {
			// Record the player's value first for channels Smart holds.
			if (smart != null && smart.contains(channel.id())) {
				channel.track();
			}
			if (channel.restore()) {
				restored++;
			}
		}
		if (restored > 0) {
			Initializer.LOGGER.debug("ReFine Smart: restored {} setting(s) ({})", restored, why);
		}
		return restored;
	}

	/** Track the vanilla baseline of the unmutated channels, so a screen edit is honoured when the next
	 *  restore runs. Must not run while Smart holds the channel: that would record Smart's own values. */
	private static void observeBaselines(Config config) {
		LinkedHashSet<String> smart = config.smart;
		for (OptionSnapshot channel : CHANNELS) {
			if (smart != null && smart.contains(channel.id())) {
				continue;
			}
			channel.observe();
		}
	}

	/**
	 * Track the player's baseline of every channel Smart mutates.
	 */
	private static void trackSmart(Config config) {
		LinkedHashSet<String> smart = config.smart;
		if (smart == null) {
			return;
		}
		for (OptionSnapshot channel : CHANNELS) {
			if (smart.contains(channel.id())) {
				channel.track();
			}
		}
	}

	/** Apply a value through its channel; unknown ids are ignored. */
	private static void set(String id, Object value) {
		OptionSnapshot channel = BY_ID.get(id);
		if (channel != null) {
			channel.apply(value);
		}
	}

	private static net.minecraft.client.Options options() {
		return Minecraft.m_91087_().f_91066_;
	}

	/**
	 * Restores every channel when a vanilla options screen closes.
	 */
	private static void onScreenClosing(ScreenEvent.Closing event) {
		// Closing the vanilla options screens restores the channels so edits made there become the
		// new baseline. Smart's live settings are set again on the next tick.
		if (event.getScreen() instanceof OptionsScreen || event.getScreen() instanceof VideoSettingsScreen) {
			restoreAll("options screen closing");
		}
	}

	/**
	 * Share of the maximum heap in use, taking the minimum seen over 10-second windows so garbage
	 * awaiting collection does not count.
	 */
	private static double liveHeapShare(long now) {
		Runtime rt = Runtime.getRuntime();
		long used = rt.totalMemory() - rt.freeMemory();
		heapWindowMin = Math.min(heapWindowMin, used);
		// The window minimum becomes the live figure only when the window closes, then a new
		// window starts from the current time.
		if (now - heapWindowStartMs >= 10_000L) {
			heapLive = heapWindowMin;
			heapWindowMin = Long.MAX_VALUE;
			heapWindowStartMs = now;
		}
		// Until the first 10 s window closes there is no live figure, so the raw use stands in;
		// after that the smaller of the two wins so a fresh collection shows at once.
		long live = heapLive < 0 ? used : Math.min(heapLive, used);
		return (double) live / rt.maxMemory();
	}

	/**
	 * Climb the render distance while frame time and heap have headroom; step it down when the budget
	 * is exceeded or the heap runs short.
	 */
	private static void adaptRenderDistance(Minecraft mc, long now, boolean sampled, int level) {
		// Sampled every tick so the heap window stays current.
		double heap = liveHeapShare(now);

		if (!Smart.on("renderDistance")) {
			return;
		}
		int base = Smart.renderDistance();
		int cap = Smart.renderDistanceCap();
		int current = mc.f_91066_.m_231984_().m_231551_();

		// Chunk builders are idle with no active and no queued tasks.
		boolean buildersIdle;
		try {
			dev.refine.render.chunk.compile.task.TaskDispatcher dispatcher =
					dev.refine.render.chunk.WorldRenderer.getInstance().getTaskDispatcher();
			buildersIdle = dispatcher.isIdle() && dispatcher.queuedTasks() == 0;
		} catch (Throwable tb) {
			buildersIdle = true; // no dispatcher, nothing to wait for
		}
		// Settled once the last change is 10 s old and the builders are idle, or 30 s have passed.
		boolean settled = (now - rdChangedMs) >= RD_SETTLE_MS
				&& (buildersIdle || (now - rdChangedMs) >= 30_000L);
		// Growth needs the governor at step 0, cost at most 45 % of the budget, live heap under 60
		// %, and 120 s since the last step down. With a 16 ms budget the cost must stay at or
		// under 7.2 ms.
		boolean headroom = sampled && level == 0 && settled && buildersIdle
				&& (now - rdDownMs) >= RD_NO_REGROW_MS
				&& costMs <= SmartRules.RD_HEADROOM * budgetMs
				&& heap < SmartRules.RD_HEAP_UP;

		// Overload starts above 90 % of the budget, matching the 0.9 cap fed to the governor while
		// render distance sits above its base.
		boolean overload = sampled && settled && costMs > SmartRules.RD_OVERLOAD * budgetMs;

		if (headroom) {
			// Each start time is kept only while its condition holds without a break; any tick
			// without it clears the dwell.
			if (rdHeadroomSince < 0) rdHeadroomSince = now;
		} else rdHeadroomSince = -1L;
		if (overload) {
			if (rdOverloadSince < 0) rdOverloadSince = now;
		} else rdOverloadSince = -1L;

		// Dwell times are 0 while their condition does not hold.
		int next = SmartRules.renderDistanceStep(current, base, cap,
				rdHeadroomSince < 0 ? 0L : now - rdHeadroomSince,
				rdOverloadSince < 0 ? 0L : now - rdOverloadSince,
				settled && heap > SmartRules.RD_HEAP_DOWN, now - rdChangedMs);
		// renderDistanceStep returns the current value when nothing should change.
		if (next != current) {
			set("renderDistance", next);
			rdChangedMs = now;
			if (next < current) rdDownMs = now;
			// After a change both dwells restart, so a step never chains straight into another on
			// the old evidence.
			rdOverloadSince = -1L; // the new level earns its own dwell time
			rdHeadroomSince = -1L;
                Initializer.LOGGER.info("ReFine Smart: render distance {} -> {} (start {}, cap {}, cost {} / {} ms, live heap {}%)",
                    current, next, base, cap,
                    String.format(Locale.ROOT, "%.2f", costMs), String.format(Locale.ROOT, "%.2f", budgetMs), Math.round(heap * 100));
		}
	}

	/** Current render distance while Smart drives it in a world; 0 otherwise. */
	public static int renderDistanceNow() {
		Minecraft mc = Minecraft.m_91087_();
		return Smart.on("renderDistance") && mc.f_91073_ != null ? mc.f_91066_.m_231984_().m_231551_() : 0;
	}

	/** Impose the Smart frame limit, except while a benchmark runs. */
	private static void applyFrameLimit(Minecraft mc, int hz) {
		// A running benchmark keeps its own frame limit.
		if (!Smart.on("frameLimit") || PresetBenchmark.running()) {
			return;
		}
		int limit = SmartRules.frameLimit(hz, FrameGen.active());
		// The limit is written only when it differs, so the window is not set again every tick.
		if (mc.m_91268_().m_85434_() != limit) {
			mc.m_91268_().m_85380_(limit);
		}
	}

	/**
	 * Applies the settings Smart sets once per session.
	 */
	private static void applyStatic(Minecraft mc, Config config) {
		if (Smart.on("biomeBlend")) {
			set("biomeBlend", SmartRules.biomeBlend(Runtime.getRuntime().availableProcessors()));
		}
		if (Smart.on("lodDistance") || Smart.on("lodQuality")) {
			LodSystem.applyConfig(config);
		}

		net.minecraft.client.Options options = mc.f_91066_;

		if (Smart.on("renderDistance")) {
			int rd = Smart.renderDistance();
			int cur = options.m_231984_().m_231551_();
			// Reset to the base only when below it or above the cap.
			if (cur < rd || cur > Smart.renderDistanceCap()) {
				set("renderDistance", rd);
			}
			// Starts the settle timer before adaptRenderDistance first reads it.
			rdChangedMs = Util.m_137550_();
		}
		if (Smart.on("simulationDistance")) {
			set("simulationDistance", Smart.simulationDistance());
		}
		if (Smart.on("graphics")) {
			set("graphics", Smart.fancyGraphics() ? GraphicsStatus.FANCY : GraphicsStatus.FAST);
		}
		if (Smart.on("ambientOcclusion")) {
			set("ambientOcclusion", Smart.ambientOcclusion());
		}
		if (Smart.on("mipmaps")) {
			set("mipmaps", SmartRules.mipmaps());
		}
		if (Smart.on("culling")) {
			set("culling", Smart.culling());
		}
	}

	/** Status line for the Smart slot; null while Smart is off. */
	public static String describe() {
		Config config = Initializer.CONFIG;
		if (config == null || config.smart == null || config.smart.isEmpty()) {
			return null;
		}
		return String.format(Locale.ROOT,
				"ReFine Smart: %d settings, cost %.2f / budget %.2f ms, quality step %d%s%s%s",
                config.smart.size(), costMs, budgetMs, GOVERNOR.level(),
				Smart.on("renderDistance")
						? String.format(Locale.ROOT, ", rd %d (%d-%d)", renderDistanceNow(), Smart.renderDistance(), Smart.renderDistanceCap())
						: "",
				Smart.on("frameGeneration") ? (FrameGen.active() ? ", FG on" : ", FG off") : "",
				Smart.on("lowLatency") ? (FramePacer.lowLatency ? ", low latency on" : ", low latency off") : "");
	}

}
