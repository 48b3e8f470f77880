/*
 * Eases the fog distance up toward the larger of the prepared and vanilla distances, never below
 * vanilla, and drops it at once when the target falls.
 */
package dev.refine.refine.lod;

final class LodFogDistance {
	private float visible;
	private boolean started;
	private long lastNs = System.nanoTime();

	void update(float prepared, float vanilla, long now) {
		float target = Math.max(vanilla, prepared);
		if (!started) {
			started = true;
			lastNs = now;
			visible = vanilla;
			return;
		}
		// Clamping to 0–0.1 s keeps a stall from making a large jump.
		float seconds = Math.max(0.0f, Math.min(0.1f, (now - lastNs) / 1_000_000_000.0f));
		lastNs = now;
		float from = Math.max(vanilla, visible);
		// Grow faster the further the visible distance lags behind the target.
		float speed = 256.0f + 1.5f * Math.max(0.0f, target - from);
		visible = Math.max(vanilla, Math.min(target, from + seconds * speed));
	}

	float distance(float vanilla) {
		return Math.max(vanilla, visible);
	}
}
