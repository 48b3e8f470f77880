// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.PreparableReloadListener (host program; see README).
package net.minecraft.server.packs.resources;

/** Something that reloads with the resource packs. */
public interface PreparableReloadListener {
}
