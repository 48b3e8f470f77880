package dev.refine.interfaces;

/**
 * Animation-activity state of a sprite.
 */
public interface SpriteContentsMixed {
    boolean refine$hasAnimation();
    boolean refine$isActive();

    void refine$setActive(boolean active);

    /**
     * Activity state applies to sprites that report having an animation.
     */
    void refine$markActive();
}
