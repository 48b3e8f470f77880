// Inert stand-in for the Vulkan renderer backend's framebuffer.RenderPass (no GPU here; see README).
package dev.refine.vulkan.framebuffer;

public class RenderPass {
    /**
     * The framebuffer is ignored, the attachment setters store nothing and build always throws.
     */
    public static Builder builder(Framebuffer framebuffer) { return new Builder(); }

    public void setFramebuffer(Framebuffer framebuffer) { }
    public void cleanUp() { }

    public static class Builder {
        private final AttachmentInfo color = new AttachmentInfo(), depth = new AttachmentInfo();

        public AttachmentInfo getColorAttachmentInfo() { return color; }
        public AttachmentInfo getDepthAttachmentInfo() { return depth; }
        public RenderPass build() { throw new IllegalStateException("no Vulkan device"); }
    }

    public static class AttachmentInfo {
        public AttachmentInfo setOps(int loadOp, int storeOp) { return this; }
        public AttachmentInfo setFinalLayout(int finalLayout) { return this; }
    }
}
