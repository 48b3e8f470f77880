// Inert stand-in for the Vulkan renderer backend's render.chunk.compile.task.BuildTask (no GPU here; see README).
package dev.refine.render.chunk.compile.task;

import java.util.concurrent.atomic.AtomicLong;

public class BuildTask {
    /** Build counters; no section is built here, so they read 0. */
    public static final AtomicLong BUILDS = new AtomicLong(), BUILD_NANOS = new AtomicLong();
    public static volatile long LAST_BUILD_END;
}
