// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.ResourceManager (host program; see README).
package net.minecraft.server.packs.resources;

/** The merged view of the loaded resource packs. */
public interface ResourceManager {
}
