/*
 * Gives element offsets by index and a fast element list.
 */
package dev.refine.interfaces;

import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.util.List;

public interface VertexFormatMixed {

    int getOffset(int index);

    List<VertexFormatElement> getFastList();
}
