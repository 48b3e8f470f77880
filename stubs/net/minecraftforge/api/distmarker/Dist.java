// Stand-in for Forge 1.20.1's net.minecraftforge.api.distmarker.Dist (host program; see README).
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
