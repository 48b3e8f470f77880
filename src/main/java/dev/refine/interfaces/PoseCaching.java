package dev.refine.interfaces;

/**
 * Toggles pose caching.
 */
public interface PoseCaching {
    /**
     * Passing false turns pose caching off.
     */
    void refine$poseCaching(boolean canCache);
}
