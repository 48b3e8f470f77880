// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.FogType (host program; see README).
package net.minecraft.world.level.material;

/** What the camera is inside of. */
public enum FogType {
    LAVA, WATER, POWDER_SNOW, NONE
}
