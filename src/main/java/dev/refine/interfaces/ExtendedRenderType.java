/*
 * Exposes the terrain render type associated with a render type.
 */
package dev.refine.interfaces;

import dev.refine.render.vertex.TerrainRenderType;

public interface ExtendedRenderType {
    TerrainRenderType getTerrainRenderType();
}
