// Inert stand-in for the Vulkan renderer backend's render.texture.SpriteUpdateUtil (no GPU here; see README).
package dev.refine.render.texture;

public class SpriteUpdateUtil {
    private static boolean doUpload = true;

    public static boolean shouldUpload() { return doUpload; }
    /** Moves uploaded sprite images back to a readable layout; there are none here. */
    public static void transitionLayouts() { }
}
