// Stand-in for Minecraft 1.20.1's net.minecraft.client.GraphicsStatus (host program; see README).
package net.minecraft.client;

public enum GraphicsStatus {
    /**
     * Minecraft also has FABULOUS, which this stub lacks.
     */
    FAST, FANCY
}
