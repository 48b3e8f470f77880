// Inert stand-in for the Vulkan renderer backend's render.chunk.compile.thread.BuilderResources (no GPU here; see README).
package dev.refine.render.chunk.compile.thread;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class BuilderResources {
    public final Set<TextureAtlasSprite> animatedSprites = new HashSet<>();

    /** The resources of the chunk build running on this thread; no builder threads exist here. */
    public static BuilderResources building() { return null; }
}
