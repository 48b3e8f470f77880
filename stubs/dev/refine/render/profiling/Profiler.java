// Inert stand-in for the Vulkan renderer backend's render.profiling.Profiler (no GPU here; see README).
package dev.refine.render.profiling;

import java.util.List;

public class Profiler {
    private static final Profiler MAIN = new Profiler();
    private static boolean active;

    public static Profiler getMainProfiler() { return MAIN; }
    public static void setActive(boolean on) { active = on; }

    /** No renderer pushes sections here, so the breakdown and the results are empty. */
    public String lastFrameBreakdown() { return ""; }
    public ProfilerResults getProfilerResults() { return new ProfilerResults(); }

    public static class ProfilerResults {
        public List<Result> getPartialResults() { return List.of(); }
    }

    public static class Result {
        public String name;
        public float value, allocKB;
    }
}
