// Inert stand-in for the Vulkan renderer backend's render.chunk.WorldRenderer (no GPU here; see README).
package dev.refine.render.chunk;

import dev.refine.render.chunk.compile.task.TaskDispatcher;
import dev.refine.vulkan.memory.IndirectBuffer;

public class WorldRenderer {
    /** Created by the backend's level renderer on a Vulkan device; there is none here, so it stays null. */
    private static WorldRenderer INSTANCE;
    public static final boolean VERIFY_LIGHT = false;

    public static WorldRenderer getInstance() { return INSTANCE; }

    /** Long.MIN_VALUE: no section light stamp exists, as no section is built here. */
    public static long lightStamp(int x, int y, int z) { return Long.MIN_VALUE; }

    /** Hands back the freshly sampled light. */
    public static int verifyLight(int kept, int sampled) { return sampled; }

    public TaskDispatcher getTaskDispatcher() { return null; }
    public SectionGrid getSectionGrid() { return null; }
    public short getLastFrame() { return 0; }
    public IndirectBuffer currentIndirectBuffer() { return null; }
    public void markAnimatedSprites() { }
    public void scheduleGraphUpdate() { }
}
