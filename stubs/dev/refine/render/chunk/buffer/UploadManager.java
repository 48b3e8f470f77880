// Inert stand-in for the Vulkan renderer backend's render.chunk.buffer.UploadManager (no GPU here; see README).
package dev.refine.render.chunk.buffer;

import dev.refine.vulkan.memory.VertexBuffer;
import java.nio.ByteBuffer;

public class UploadManager {
    /** Created with the Vulkan device; there is none here, so it stays null. */
    public static UploadManager INSTANCE;

    public void recordUpload(VertexBuffer buffer, long dstOffset, long size, ByteBuffer data) { }
    public void submitUploads() { }
}
