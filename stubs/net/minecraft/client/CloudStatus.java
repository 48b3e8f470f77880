// Stand-in for Minecraft 1.20.1's net.minecraft.client.CloudStatus (host program; see README).
package net.minecraft.client;

public enum CloudStatus {
    OFF, FAST, FANCY
}
