package dev.refine.refine.ui;

/**
 * Pure presentation math for the lens — no GL, no game state, no Minecraft
 * types.
 */
public final class LensLogic {

    /** Frame limiter at/above this means UNLIMITED. */
    public static final int UNLIMITED_FPS = 260;

    /** Floor for the refresh rate and the resulting target. */
    public static final int MIN_TARGET_FPS = 30;

    public static final int PANEL_PADDING = 16; // total horizontal padding
    public static final int MIN_PANEL_WIDTH = 80;
    public static final int SCREEN_MARGIN = 8;

    private LensLogic() {}

    /**
     * HUD performance anchor: the frame limiter, or the refresh rate when
     * unlimited, capped by the refresh rate under VSync. Under frame
     * generation the target is capped at half the refresh rate.
     */
    public static int targetFps(int frameLimit, int refreshRate, boolean vsync, boolean frameGeneration) {
        // A refresh rate reported below 30, including 0, is treated as 30.
        int hz = Math.max(MIN_TARGET_FPS, refreshRate);
        // Limit 120 at 144 Hz gives 120, and limit 260 or above gives 144. A non-positive limit
        // becomes 1 before the final floor.
        int target = frameLimit >= UNLIMITED_FPS ? hz : Math.max(1, frameLimit);
        if (vsync) target = Math.min(target, hz);
        // Halving 50 Hz gives 25, which is raised to 30. At 144 Hz, frame generation caps the
        // target at 72.
        if (frameGeneration) target = Math.min(target, Math.max(MIN_TARGET_FPS, hz >> 1));
        return Math.max(MIN_TARGET_FPS, target);
    }

    /**
     * Distance below target as 0 (green) .. 1 (red). A non-positive target
     * has no meaning and gets a muted color.
     */
    public static int healthColor(double fps, int target) {
        // A fixed packed color, used when there is no target to compare against.
        if (target <= 0) return Theme.GOOD;
        // At or above target maps to 0, and half the target maps to 0.5.
        return Theme.health(Theme.clamp01(1f - (float) (fps / target)));
    }

    /**
     * Top (y) of a spark bar: frame-time {@code ms} against {@code scale}
     * ms for full height, flush to the strip bottom. Clamped to ≥1 px so even a
     * near-zero gap stays visible.
     */
    public static int sparkY(float ms, float scale, int height) {
        if (height <= 0) return 0;
        // ms != ms is true only for NaN.
        if (!(scale > 0f) || ms != ms) return height - 1; // no scale yet / NaN
        // ms 8 at scale 16 with height 20 gives a 10 px bar whose top is at 10. The bar is kept
        // within 1..height.
        int bar = Math.max(1, Math.min(height, Math.round(ms / scale * height)));
        return height - bar;
    }

    /**
     * Panel width: content plus padding, clamped into the screen so a long line
     * never pushes the panel off-screen.
     */
    public static int panelWidth(int contentWidth, int screenWidth) {
        int cap = Math.max(0, screenWidth - SCREEN_MARGIN);
        int wanted = Math.max(0, contentWidth) + PANEL_PADDING;
        // On a narrow screen the cap wins over the 80 px minimum: screen 60 gives cap 52, so the
        // width is 52.
        int min = Math.min(MIN_PANEL_WIDTH, cap);
        return Math.max(min, Math.min(wanted, cap));
    }
}
