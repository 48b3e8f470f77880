// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.VertexFormatElement (host program; see README).
package com.mojang.blaze3d.vertex;

public class VertexFormatElement {
}
