package dev.refine.refine;

import dev.refine.Initializer;
import dev.refine.refine.bench.PresetBenchmark;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * Holds the game to {@link #LIMIT} frames per second while its window is neither active nor
 * hovered by the cursor. An active window is never limited.
 */
public final class IdleFrameLimit {
	public static final int LIMIT = 30;

	private static long lastCheckNs;
	private static boolean cachedNotHovered;

	private IdleFrameLimit() {}

	/**
	 * Whether this frame should be held to {@link #LIMIT}.
	 */
	public static boolean active(Minecraft mc) {
		if (Initializer.CONFIG == null || !Initializer.CONFIG.idleFrameLimit) {
			return false;
		}
		// m_91302_ is taken as the active-window check; clearing the cache means that when the
		// window later loses focus the first answer is not limited until the next GLFW query.
		if (mc.m_91302_()) {
			cachedNotHovered = false;
			return false;
		}
		// A running benchmark must not be throttled.
		if (PresetBenchmark.running()) {
			return false;
		}
		// Without a window handle the hover state is unknown, and unknown means not limited.
		long handle = mc.m_91268_().m_85439_();
		if (handle == 0) {
			return false;
		}
		// Ask GLFW for the hover state at most 20 times a second.
		long now = System.nanoTime();
		// 50 ms between queries gives at most 20 GLFW calls a second; in between, the last answer
		// is reused even if the cursor has moved.
		if (now - lastCheckNs >= 50_000_000L) {
			lastCheckNs = now;
			cachedNotHovered = GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_HOVERED) == GLFW.GLFW_FALSE;
		}
		return cachedNotHovered;
	}
}
