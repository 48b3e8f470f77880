// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.ModelPart (host program; see README).
package net.minecraft.client.model.geom;

public class ModelPart {
    /** One face of a cube. */
    public static class Polygon {
    }
}
