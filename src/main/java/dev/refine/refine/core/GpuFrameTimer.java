package dev.refine.refine.core;

import static org.lwjgl.vulkan.VK10.*;

import dev.refine.Initializer;
import dev.refine.vulkan.Renderer;
import dev.refine.vulkan.Vulkan;
import dev.refine.vulkan.device.DeviceManager;

import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.Arrays;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkQueryPoolCreateInfo;
import org.lwjgl.vulkan.VkQueueFamilyProperties;

/**
 * Measures a frame's GPU time with Vulkan timestamp queries written at the start and the end of the
 * frame's command buffer, plus begin/end pairs for a few marked sections.
 *
 * <p>Inert when the device exposes no usable timestamps on the graphics queue;
 * {@link #available()} stays false until the first valid read.
 */
public final class GpuFrameTimer {

    private static long pool;
    private static int slots;
    private static boolean[] written;
    private static boolean unsupported;
    private static double periodNs;

    /** Per-section marks recorded in the command buffer; two queries (begin/end) each. */
    public static final int MARK_POST = 0;
    public static final int MARK_FG = 1;
    public static final int MARK_LOD = 2;
    private static final int MARKS = 3;
    /**
     * Each frame slot holds the start and end frame stamps first, then a begin and end pair per
     * mark; with three marks that is 8 queries.
     */
    private static final int PER_FRAME = 2 + MARKS * 2;

    private static boolean[][] markWritten;
    private static final double[] markEma = new double[MARKS];

    /** Cumulative measured GPU frame time in milliseconds, and the number of frames measured. */
    public static double sumMs;
    public static long sumFrames;
    /** Cumulative per-section GPU time in milliseconds. */
    public static final double[] markSumMs = new double[MARKS];

    private static volatile double lastMs = -1.0;
    private static volatile double emaMs = -1.0;

    private GpuFrameTimer() {
    }

    public static boolean available() {
        return !unsupported && emaMs > 0.0;
    }

    public static double lastFrameMs() {
        return lastMs;
    }

    public static double smoothedMs() {
        return emaMs;
    }

    private static boolean ensure(int frames) {
        if (unsupported) return false;
        // A change in the frame count rebuilds the pool at the new size; earlier results are
        // discarded.
        if (pool != 0L && slots == frames) return true;

        if (DeviceManager.deviceProperties == null || !DeviceManager.deviceProperties.limits().timestampComputeAndGraphics()) {
            unsupported = true;
            Initializer.LOGGER.info("ReFine: GPU timestamps not supported, GPU frame time disabled");
            return false;
        }
        if (!timestampsDefined()) {
            unsupported = true;
            Initializer.LOGGER.info("ReFine: GPU timestamp values are undefined on the graphics queue, GPU frame time disabled");
            return false;
        }
        destroy();
        periodNs = DeviceManager.deviceProperties.limits().timestampPeriod();
        // Written as a negated comparison so a NaN period also counts as unsupported.
        if (!(periodNs > 0.0)) {
            unsupported = true;
            Initializer.LOGGER.info("ReFine: GPU timestamp period is 0, GPU frame time disabled");
            return false;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkQueryPoolCreateInfo info = VkQueryPoolCreateInfo.calloc(stack)
                    .sType$Default()
                    .queryType(VK_QUERY_TYPE_TIMESTAMP)
                    .queryCount(frames * PER_FRAME);
            LongBuffer p = stack.mallocLong(1);
            if (vkCreateQueryPool(Vulkan.getVkDevice(), info, null, p) != VK_SUCCESS) {
                unsupported = true;
                return false;
            }
            pool = p.get(0);
        }
        slots = frames;
        written = new boolean[frames];
        markWritten = new boolean[frames][MARKS * 2];
        return true;
    }

    /**
     * Whether the first graphics-capable queue family has timestamp valid bits; timestamp results are
     * undefined for families whose timestampValidBits is zero.
     */
    private static boolean timestampsDefined() {
        VkPhysicalDevice device = DeviceManager.physicalDevice;
        if (device == null) return false;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer count = stack.ints(0);
            vkGetPhysicalDeviceQueueFamilyProperties(device, count, null);
            if (count.get(0) <= 0) return false;
            VkQueueFamilyProperties.Buffer families = VkQueueFamilyProperties.malloc(count.get(0), stack);
            vkGetPhysicalDeviceQueueFamilyProperties(device, count, families);
            for (int i = 0; i < families.capacity(); i++) {
                if ((families.get(i).queueFlags() & VK_QUEUE_GRAPHICS_BIT) != 0) {
                    // Only the first graphics family is checked, since that is the one whose bits
                    // decide here.
                    return families.get(i).timestampValidBits() > 0;
                }
            }
        }
        return false;
    }

    /** Resets this frame's queries and writes the frame's start timestamp. */
    public static void begin(VkCommandBuffer cmd, int frame, int frames) {
        // Resetting inside the command buffer lets the same queries be rewritten every time this
        // slot comes round.
        if (!ensure(frames) || frame >= slots) return;
        vkCmdResetQueryPool(cmd, pool, frame * PER_FRAME, PER_FRAME);
        vkCmdWriteTimestamp(cmd, VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT, pool, frame * PER_FRAME);
        written[frame] = false;
        Arrays.fill(markWritten[frame], false);
    }

    /** Writes the frame's end timestamp. */
    public static void end(VkCommandBuffer cmd, int frame) {
        if (pool == 0L || frame >= slots) return;
        vkCmdWriteTimestamp(cmd, VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT, pool, frame * PER_FRAME + 1);
        written[frame] = true;
    }

    /**
     * Stamps a per-section begin/end timestamp (bottom-of-pipe) into the current frame's command
     * buffer. No-op when the timer has no pool or no command buffer is recording; an end mark without
     * its begin mark is skipped.
     */
    public static void mark(int id, boolean end) {
        int frame = Renderer.getCurrentFrame();
        if (pool == 0L || frame >= slots || !Renderer.isRecording()) return;
        int q = id * 2 + (end ? 1 : 0);
        // An end without its begin is skipped, so collect never pairs an end with a stale begin.
        if (end && !markWritten[frame][id * 2]) return;
        vkCmdWriteTimestamp(Renderer.getCommandBuffer(), VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT, pool, frame * PER_FRAME + 2 + q);
        markWritten[frame][q] = true;
    }

    /** Smoothed GPU time of one section, in milliseconds (0 until its first valid sample). */
    public static double sectionMs(int id) {
        return markEma[id];
    }

    /** Reads back this frame slot's timestamps and updates the averages. */
    public static void collect(int frame) {
        if (pool == 0L || frame >= slots || !written[frame]) return;
        written[frame] = false;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            LongBuffer res = stack.mallocLong(2);
            for (int id = 0; id < MARKS; id++) {
                boolean both = markWritten[frame][id * 2] && markWritten[frame][id * 2 + 1];
                double ms = 0.0;
                // Reads the begin and end pair of one mark with an 8-byte stride; a non-success
                // result leaves that mark at 0 ms.
                if (both && vkGetQueryPoolResults(Vulkan.getVkDevice(), pool, frame * PER_FRAME + 2 + id * 2, 2,
                        res, 8L, VK_QUERY_RESULT_64_BIT) == VK_SUCCESS) {
                    long t = res.get(1) - res.get(0);
                    // Ticks times the period gives ns; for example 2,000,000 ticks at 1 ns is 2.0
                    // ms.
                    ms = t > 0L ? t * periodNs / 1.0e6 : 0.0;
                }
                // Sections without a sample pull their average toward 0, at a weight of 0.1 per
                // frame.
                markEma[id] += 0.1 * (ms - markEma[id]);
                markSumMs[id] += ms;
                // Flags are cleared whether or not the read succeeded, so the next use of this
                // slot starts clean.
                markWritten[frame][id * 2 + 1] = markWritten[frame][id * 2] = false;
            }
            int result = vkGetQueryPoolResults(Vulkan.getVkDevice(), pool, frame * PER_FRAME, 2, res,
                    8L, VK_QUERY_RESULT_64_BIT);
            if (result != VK_SUCCESS) return; // results not available; this sample is dropped
            long ticks = res.get(1) - res.get(0);
            if (ticks <= 0L) return;
            double ms = ticks * periodNs / 1.0e6;
            if (ms > 1000.0) return; // discard implausible samples
            lastMs = ms;
            // The first valid sample seeds the average directly instead of blending it with the -1
            // sentinel.
            emaMs = emaMs <= 0.0 ? ms : emaMs + 0.1 * (ms - emaMs);
            sumMs += ms;
            sumFrames++;
        }
    }

    private static void destroy() {
        if (pool != 0L) {
            vkDestroyQueryPool(Vulkan.getVkDevice(), pool, null);
            pool = 0L;
        }
    }

    public static void cleanUp() {
        destroy();
    }
}
