package dev.refine.vulkan.util;

import dev.refine.Initializer;

import java.lang.reflect.Field;

import org.lwjgl.system.MemoryStack;

public final class StackFix {
    /**
     * 512 KB, matching the stackSize value suggested below.
     */
    public static final int MIN_STACK_SIZE = 512 * 1024;

    private StackFix() {
    }

    /**
     * Increase the size of the current thread's LWJGL memory stack if the minimum size required is not met
     * <br>
     * This can be useful since the default stack size may run out
     *
     * @param minSize the minimum size to apply
     */
    public static void ensureStackSize(int minSize) {
        try {
            MemoryStack current = MemoryStack.stackGet();
            // Only grows the stack; a stack already at minSize or larger is kept.
            if (current.getSize() >= minSize) {
                return;
            }
            // MemoryStack exposes no setter, so the thread-local holding each thread's stack is
            // read through Unsafe and replaced.
            Field tlsField = MemoryStack.class.getDeclaredField("TLS");
            Object base = VUtil.UNSAFE.staticFieldBase(tlsField);
            long offset = VUtil.UNSAFE.staticFieldOffset(tlsField);
            @SuppressWarnings("unchecked")
            ThreadLocal<MemoryStack> tls = (ThreadLocal<MemoryStack>) VUtil.UNSAFE.getObject(base, offset);
            // Affects only the calling thread.
            tls.set(MemoryStack.create(minSize));
            Initializer.LOGGER.info("Increased LWJGL MemoryStack of thread '{}' from {} KB to {} KB",
                    Thread.currentThread().getName(), current.getSize() / 1024, minSize / 1024);
        } catch (Throwable t) {
            Initializer.LOGGER.error("Unable to increase LWJGL MemoryStack size; "
                    + "add -Dorg.lwjgl.system.stackSize=512 to the JVM arguments if the game crashes "
                + "with 'Out of stack space'", t);
        }
    }
}
