// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.VertexConsumer (host program; see README).
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    /** One whole vertex: position, colour, texture, overlay, light and normal. */
    void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha, float u, float v,
                 int overlay, int light, float normalX, float normalY, float normalZ);
}
