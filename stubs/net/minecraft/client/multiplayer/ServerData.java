// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ServerData (host program; see README).
package net.minecraft.client.multiplayer;

/** A multiplayer server entry; the stand-in only plays singleplayer, so none is ever made. */
public class ServerData {
    /** name */
    public String f_105363_;
}
