// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.metadata.animation.AnimationMetadataSection (host program; see README).
package net.minecraft.client.resources.metadata.animation;

/** A texture's animation metadata (frames and timing); nothing in the stand-in reads it. */
public class AnimationMetadataSection {
}
