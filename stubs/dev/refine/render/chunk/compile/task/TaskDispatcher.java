// Inert stand-in for the Vulkan renderer backend's render.chunk.compile.task.TaskDispatcher (no GPU here; see README).
package dev.refine.render.chunk.compile.task;

public class TaskDispatcher {
    /** Task counters; nothing is scheduled here, so they read 0. */
    public static long scheduledTotal, uploadedTotal;

    public boolean isIdle() { return true; }
    public int queuedTasks() { return 0; }
    public int getPendingUploads() { return 0; }
}
