// Inert stand-in for the Vulkan renderer backend's render.texture.ImageUploadHelper (no GPU here; see README).
package dev.refine.render.texture;

public class ImageUploadHelper {
    public static final ImageUploadHelper INSTANCE = new ImageUploadHelper();

    /** Submits pending image-upload commands; none are ever queued here. */
    public void submitCommands() { }
}
