/*
 * Sleeps the calling thread for a given number of nanoseconds, using a Windows high-resolution
 * waitable timer reached through JNA when it can and LockSupport.parkNanos otherwise. The native
 * functions are looked up once and shared by all instances, while each instance owns its own timer
 * handle and 8-byte due-time buffer, opened on first sleep. Any failed call closes the handle and
 * sets a shared flag, so from then on every instance falls back to parkNanos.
 */
package dev.refine.refine.sync;

import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import dev.refine.Initializer;

import java.util.concurrent.locks.LockSupport;

/** FramePacer's waitable-timer sleeper, falling back to parkNanos. */
public final class PreciseSleep {

    private static final int CREATE_WAITABLE_TIMER_HIGH_RESOLUTION = 0x00000002;
    private static final int TIMER_ALL_ACCESS = 0x1F0003;
    /**
     * Starts set on non-Windows systems, so the timer path is never tried there.
     */
    private static volatile boolean unavailable = !System.getProperty("os.name", "").startsWith("Windows");

    private static Function create, set, waitFor, closeHandle;

    private Pointer timer;
    private Memory due;

    /** True once a high-resolution timer opened on Windows. */
    boolean isHighResolution() {
        return !unavailable && timer != null;
    }

    public void sleep(long nanos) {
        if (nanos <= 0L) {
            return;
        }
        if (!unavailable && (timer != null || open())) {
            try {
                // A negative due time means a relative wait in 100 ns units, so 1_500_000 ns
                // becomes -15_000, and anything under 100 ns rounds up to one unit.
                due.setLong(0L, -Math.max(1L, nanos / 100L));
                // SetWaitableTimer returns nonzero on success, and WaitForSingleObject returns 0
                // once signaled; -1 waits with no timeout.
                if (set.invokeInt(new Object[] {timer, due, 0, null, null, 0}) != 0
                        && waitFor.invokeInt(new Object[] {timer, -1}) == 0) {
                    return;
                }
                // A refused call disables the timer, and this sleep still completes through
                // parkNanos below.
                fail(null);
            } catch (Throwable t) {
                fail(t);
            }
        }
        LockSupport.parkNanos(nanos);
    }

    private boolean open() {
        try {
            // The lock keeps concurrent first opens from racing on the shared function lookups.
            synchronized (PreciseSleep.class) {
                if (create == null) {
                    create = Function.getFunction("kernel32", "CreateWaitableTimerExW");
                    set = Function.getFunction("kernel32", "SetWaitableTimer");
                    waitFor = Function.getFunction("kernel32", "WaitForSingleObject");
                    closeHandle = Function.getFunction("kernel32", "CloseHandle");
                }
            }
            Pointer handle = (Pointer) create.invoke(Pointer.class, new Object[] {
                null, null, CREATE_WAITABLE_TIMER_HIGH_RESOLUTION, TIMER_ALL_ACCESS
            });
            if (handle == null) {
                fail(null);
                return false;
            }
            timer = handle;
            due = new Memory(8L);
            Initializer.LOGGER.info("ReFine Sync: frame waits use the Windows high-resolution timer");
            return true;
        } catch (Throwable t) {
            fail(t);
            return false;
        }
    }

    void close() {
        if (timer != null) {
            try {
                closeHandle.invokeInt(new Object[] {timer});
            } catch (Throwable ignored) {
            }
            timer = null;
        }
    }

    private void fail(Throwable t) {
        close();
        // Logs only the first failure, since the flag never clears.
        if (!unavailable) {
            unavailable = true;
            Initializer.LOGGER.info(
                    "ReFine Sync: high-resolution timer unavailable ({}), using parkNanos",
                    t == null ? "call refused" : t.toString());
        }
    }
}
