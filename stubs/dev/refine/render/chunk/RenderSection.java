// Inert stand-in for the Vulkan renderer backend's render.chunk.RenderSection (no GPU here; see README).
package dev.refine.render.chunk;

public class RenderSection {
    public short getLastFrame() { return 0; }
    public boolean isCompiled() { return false; }
    public boolean isDirty() { return false; }
}
