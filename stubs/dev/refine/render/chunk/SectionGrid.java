// Inert stand-in for the Vulkan renderer backend's render.chunk.SectionGrid (no GPU here; see README).
package dev.refine.render.chunk;

import net.minecraft.core.BlockPos;

public class SectionGrid {
    public RenderSection getSectionAtBlockPos(BlockPos pos) { return null; }
}
