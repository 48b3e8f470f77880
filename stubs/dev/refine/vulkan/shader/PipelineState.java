// Inert stand-in for the Vulkan renderer backend's shader.PipelineState (no GPU here; see README).
package dev.refine.vulkan.shader;

public class PipelineState {
    public static final BlendInfo blendInfo = new BlendInfo();

    public static class BlendInfo {
        public boolean enabled;
    }

    public static class ColorMask {
        /** Packs the four channel flags as VK_COLOR_COMPONENT_R/G/B/A bits. */
        public static int getColorMask(boolean r, boolean g, boolean b, boolean a) {
            return (r ? 1 : 0) | (g ? 2 : 0) | (b ? 4 : 0) | (a ? 8 : 0);
        }
    }
}
