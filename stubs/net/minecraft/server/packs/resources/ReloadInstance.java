// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.ReloadInstance (host program; see README).
package net.minecraft.server.packs.resources;

/** A resource reload in progress, as the loading overlay follows it. */
public interface ReloadInstance {
}
