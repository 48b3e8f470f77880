// Inert stand-in for the Vulkan renderer backend's render.chunk.compile.color.BlockColorRegistry (no GPU here; see README).
package dev.refine.render.chunk.compile.color;

public class BlockColorRegistry {
}
