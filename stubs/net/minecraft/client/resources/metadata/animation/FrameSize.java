// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.metadata.animation.FrameSize (host program; see README).
package net.minecraft.client.resources.metadata.animation;

public record FrameSize(int width, int height) {
}
