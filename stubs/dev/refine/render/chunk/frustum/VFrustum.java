// Inert stand-in for the Vulkan renderer backend's render.chunk.frustum.VFrustum (no GPU here; see README).
package dev.refine.render.chunk.frustum;

public class VFrustum {
}
