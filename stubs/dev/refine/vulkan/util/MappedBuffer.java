// Inert stand-in for the Vulkan renderer backend's util.MappedBuffer (no GPU here; see README).
package dev.refine.vulkan.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MappedBuffer {
    /** Host memory only: the uniform values are written here but never reach a GPU. */
    public final ByteBuffer buffer;

    public MappedBuffer(int size) { buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder()); }

    public void putFloat(int offset, float value) { buffer.putFloat(offset, value); }
}
