// Inert stand-in for the Vulkan renderer backend's render.chunk.WorldRenderer (no GPU here; see README).
package dev.refine.render.chunk;

import dev.refine.render.chunk.compile.task.TaskDispatcher;
import dev.refine.vulkan.memory.IndirectBuffer;

public class WorldRenderer {
    /** The backend makes it on a Vulkan device; with none here it is inert: no sections, an idle dispatcher. */
    private static final WorldRenderer INSTANCE = new WorldRenderer();
    private final TaskDispatcher taskDispatcher = new TaskDispatcher();
    public static final boolean VERIFY_LIGHT = false;

    public static WorldRenderer getInstance() { return INSTANCE; }

    /** Long.MIN_VALUE: no section light stamp exists, as no section is built here. */
    public static long lightStamp(int x, int y, int z) { return Long.MIN_VALUE; }

    /** Hands back the freshly sampled light. */
    public static int verifyLight(int kept, int sampled) { return sampled; }

    public TaskDispatcher getTaskDispatcher() { return taskDispatcher; }
    public SectionGrid getSectionGrid() { return null; }
    public short getLastFrame() { return 0; }
    public IndirectBuffer currentIndirectBuffer() { return null; }
    public void markAnimatedSprites() { }
    public void scheduleGraphUpdate() { }
}
