// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.ResourceManagerReloadListener (host program; see README).
package net.minecraft.server.packs.resources;

/** A reload listener that does all its work in one call on the reloaded resources. */
@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    /**
     * Minecraft's interface also has a default reload that calls this.
     */
    void m_6213_(ResourceManager resourceManager);
}
