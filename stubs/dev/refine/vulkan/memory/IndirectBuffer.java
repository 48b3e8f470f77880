// Inert stand-in for the Vulkan renderer backend's memory.IndirectBuffer (no GPU here; see README).
package dev.refine.vulkan.memory;

import java.nio.ByteBuffer;

public class IndirectBuffer {
    public void recordCopyCmd(ByteBuffer commands) { }
    public long getId() { return 0L; }
    public long getOffset() { return 0L; }
}
