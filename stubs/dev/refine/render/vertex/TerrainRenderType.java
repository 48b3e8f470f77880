// Inert stand-in for the Vulkan renderer backend's render.vertex.TerrainRenderType (no GPU here; see README).
package dev.refine.render.vertex;

public enum TerrainRenderType {
}
