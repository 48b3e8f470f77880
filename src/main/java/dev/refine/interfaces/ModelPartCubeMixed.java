/*
 * Exposes a cube's vanilla polygons and its corner offsets as bytes.
 */
package dev.refine.interfaces;

import net.minecraft.client.model.geom.ModelPart;

public interface ModelPartCubeMixed {
    ModelPart.Polygon[] getVanillaPolygons();
    byte[] refine$getCornerOffsets();
}
