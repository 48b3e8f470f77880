// Inert stand-in for the Vulkan renderer backend's Renderer (no GPU here; see README).
package dev.refine.vulkan;

import dev.refine.vulkan.framebuffer.Framebuffer;
import dev.refine.vulkan.framebuffer.RenderPass;
import dev.refine.vulkan.framebuffer.SwapChain;
import dev.refine.vulkan.pass.MainPass;
import dev.refine.vulkan.shader.GraphicsPipeline;
import dev.refine.vulkan.shader.Pipeline;
import org.lwjgl.vulkan.VkCommandBuffer;

public class Renderer {
    /** The one renderer, inert: it has no device, swapchain, pass or framebuffer, and records nothing. */
    private static final Renderer INSTANCE = new Renderer();
    public static boolean skipRendering;
    private static int currentImage;

    public static Renderer getInstance() { return INSTANCE; }
    public static Drawer getDrawer() { return null; }
    public static boolean isRecording() { return false; }
    public static int getCurrentFrame() { return 0; }
    public static int getFramesNum() { return 0; }
    public static int getCurrentImage() { return currentImage; }
    public static void setCurrentImage(int image) { currentImage = image; }
    public static VkCommandBuffer getCommandBuffer() { return null; }
    public static void scheduleSwapChainUpdate() { }

    public void flushCmds() { }
    public SwapChain getSwapChain() { return null; }
    public MainPass getMainPass() { return null; }
    public RenderPass getBoundRenderPass() { return null; }
    public Framebuffer getBoundFramebufferRefine() { return null; }
    /**
     * This begins no pass and stores nothing, so getBoundRenderPass and getBoundFramebufferRefine
     * still return null afterwards.
     */
    public void beginRendering(RenderPass pass, Framebuffer framebuffer) { }
    public void endRenderPass() { }
    public void bindGraphicsPipeline(GraphicsPipeline pipeline) { }
    public void uploadAndBindUBOs(Pipeline pipeline) { }
}
