package dev.refine.interfaces;

/**
 * Marker interface for texture-upload gating.
 */
public interface TextureUploadGate {}
