package dev.refine.refine;

import dev.refine.config.Config;
import dev.refine.refine.lod.LodSystem;
import dev.refine.refine.scale.RefineScale;
import dev.refine.refine.sync.FramePacer;
import dev.refine.vulkan.texture.SamplerManager;

/**
 * Identity of the mod and the single place the user's {@link Config} is applied to the live
 * subsystems.
 */
public final class ReFine {
	/** Project name. */
	public static final String NAME = "ReFine";

	/** Project version. */
	public static final String VERSION = "1.2.0";

	private ReFine() {}

	/**
	 * Applies the user's selection to the live subsystems. A {@code refine.render.*} system property
	 * set on the command line wins over the config for the setting it names.
	 */
	public static void applyConfig(Config config) {
		if (config == null) return;

		// A property given on the command line fixes the switch at class load in ReFinePace, so
		// the config must not overwrite it.
		if (System.getProperty("refine.render.pace") == null) ReFinePace.enabled = config.uploadPace;
		if (System.getProperty("refine.render.lightPace") == null) ReFinePace.lightEnabled = config.lightPace;

		if (System.getProperty("refine.render.anisotropy") == null) {
			// When Smart manages anisotropy, -1 hands the choice over to it instead of the slider.
			SamplerManager.anisotropy = config.smart.contains("anisotropy") ? -1 : config.anisotropy;
		}

		// Unlike the other settings, the sync property does not replace the config here: both must
		// allow pacing, and the property defaults to true.
		FramePacer.enabled = config.preciseFrameLimit
				&& Boolean.parseBoolean(System.getProperty("refine.render.sync", "true"));
		// When Smart manages the latency mode, the user's setting is ignored.
		FramePacer.lowLatency = !config.smart.contains("lowLatency") && config.lowLatency;

		// The scale and LOD subsystems are given the config after the pace and sampler switches,
		// and unconditionally.
		RefineScale.applyConfig(config);
		LodSystem.applyConfig(config);
	}
}
