// Inert stand-in for the Vulkan renderer backend's texture.VTextureSelector (no GPU here; see README).
package dev.refine.vulkan.texture;

import dev.refine.vulkan.shader.Pipeline;

public class VTextureSelector {
    private static final VulkanImage[] boundTextures = new VulkanImage[16];

    public static void bindTexture(VulkanImage texture) { bindTexture(0, texture); }
    public static void bindTexture(int slot, VulkanImage texture) { boundTextures[slot] = texture; }
    public static VulkanImage getBoundTexture(int slot) { return boundTextures[slot]; }
    public static void bindShaderTextures(Pipeline pipeline) { }
}
