// Inert stand-in for the Vulkan renderer backend's render.chunk.compile.task.BuildFailures (no GPU here; see README).
package dev.refine.render.chunk.compile.task;

public class BuildFailures {
    /** No section is built here, so none fails. */
    public static int blockCount() { return 0; }
}
