/*
 * Exposes a visibility value as a single long.
 */
package dev.refine.interfaces;

public interface VisibilitySetExtended {
    long getVisibility();
}
