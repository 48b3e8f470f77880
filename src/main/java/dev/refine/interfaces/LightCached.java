package dev.refine.interfaces;

/**
 * Cached light value with the stamp it was computed for.
 */
public interface LightCached {
    /**
     * A cached light value is valid only for the stamp stored with it.
     */
    long refine$lightStamp();
    int refine$light();
    void refine$keepLight(long time, int light);
}
