/*
 * Holds the shared ARGB palette for these UI panels, plus helpers to fade a color's alpha, blend
 * two colors, map a 0–1 badness value to green/amber/red, and smooth a value toward a target over
 * time. The color helpers are pure functions on packed 0xAARRGGBB ints; Smooth keeps its own clock
 * and advances only when get is called.
 */
package dev.refine.refine.ui;

public final class Theme {

    /**
     * Colors are packed 0xAARRGGBB; a top byte of E0 gives a partly transparent background, and FF
     * gives an opaque one.
     */
    public static final int BG = 0xE00C1014;
    /** Background gradient stops. */
    public static final int BG_TOP = 0xFF10161B, BG_BOTTOM = 0xFF07090C;
    /** Soft panel drop-shadow. */
    public static final int SHADOW = 0x50000000;

    public static final int PANEL = 0xF0141A20;
    public static final int PANEL_SOLID = 0xFF141A20;
    public static final int SIDEBAR = 0xF0101519;
    public static final int CARD = 0xC01A2128;
    public static final int CARD_HOVER = 0xE0232D37;
    public static final int CARD_DISABLED = 0x80181E24;
    public static final int FIELD = 0xFF0D1216;
    public static final int SELECTED = 0xFF173431;
    public static final int PRIMARY = 0xFF1B675D;
    public static final int PRIMARY_HOVER = 0xFF22806F;
    public static final int LINE = 0xFF2A343E;
    public static final int LINE_HOVER = 0xFF637789;
    public static final int TRACK_OFF = 0xFF2C3741;
    public static final int TEXT = 0xFFE8EEF2;
    public static final int TEXT_DIM = 0xFF9AA8B4;
    public static final int TEXT_FAINT = 0xFF8A98A4;

    public static final int ACCENT = 0xFF3DDCC4;
    public static final int ACCENT_TEXT = 0xFF2A9E8F;
    public static final int ACCENT_DIM = 0xFF1F7F73;
    public static final int CRIMSON = 0xFFC8323C;

    public static final int GOOD = 0xFF5BD47A;
    public static final int WARN = 0xFFF2B33D;
    public static final int BAD = 0xFFF06565;

    /**
     * White at 0x30 alpha, the faint track behind the lens sparkline.
     */
    public static final int TRACK = 0x30FFFFFF;

    private Theme() {
    }

    public static float clamp01(float t) {
        return t < 0f ? 0f : t > 1f ? 1f : t;
    }

    public static int alpha(int argb, float a) {
        // Scales the existing alpha rather than replacing it: E0 (224) × 0.5 = 112, which is 0x70.
        // The unsigned shift keeps the alpha byte from sign-extending.
        int al = (int) (((argb >>> 24) & 0xFF) * clamp01(a));
        return (al << 24) | (argb & 0x00FFFFFF);
    }

    public static int mix(int a, int b, float t) {
        t = clamp01(t);
        // Alpha uses >>> for the same reason; the other channels are masked after a signed shift.
        int aa = a >>> 24, ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int ba = b >>> 24, br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        // Linear blend per channel, truncated by the int cast: halfway between 0 and 255 gives
        // 127.
        return ((int) (aa + (ba - aa) * t) << 24)
                | ((int) (ar + (br - ar) * t) << 16)
                | ((int) (ag + (bg - ag) * t) << 8)
                | (int) (ab + (bb - ab) * t);
    }

    /** Three-stop health color for {@code bad} in [0 healthy, 1 bad]. */
    public static int health(float bad) {
        // At bad = 0.25 this is halfway from GOOD to WARN; at 0.75, halfway from WARN to BAD. mix
        // clamps t, so values below 0 give GOOD and values above 1 give BAD.
        return bad < 0.5f ? mix(GOOD, WARN, bad * 2f) : mix(WARN, BAD, (bad - 0.5f) * 2f);
    }

    /** Exponential smoothing toward a target value with the given half-life. */
    public static final class Smooth {
        private float value;
        private float target;
        private long last = System.nanoTime();
        private final float halfLifeMs;

        public Smooth(float initial, float halfLifeMs) {
            this.target = initial;
            this.value = initial;
            // The half-life is at least 1 ms, which keeps the exponent in get finite.
            this.halfLifeMs = Math.max(1f, halfLifeMs);
        }

        public void set(float t) {
            this.target = t;
        }

        /**
         * Jumps straight to the value and resets the clock, so the next get does not apply stale
         * elapsed time.
         */
        public void snap(float value) {
            this.target = value;
            this.value = value;
            this.last = System.nanoTime();
        }

        public float get() {
            long now = System.nanoTime();
            // Milliseconds since the last get, snap or construction; a negative difference counts
            // as zero.
            float dt = Math.max(0f, (now - last) / 1_000_000f);
            last = now;
            // k is the fraction of the remaining gap closed in dt: with a 90 ms half-life, 90 ms
            // gives k = 0.5, so 0 → 1 reaches 0.5 after 90 ms and 0.75 after 180 ms.
            float k = 1f - (float) Math.pow(0.5, dt / halfLifeMs);
            value += (target - value) * k;
            // Without this snap the value would only approach the target and never equal it
            // exactly.
            if (Math.abs(target - value) < 0.0005f) value = target;
            return value;
        }
    }
}
