/*
 * Exposes the JDK's Unsafe instance as one shared static field, read once by reflection when the
 * class initialises.
 */
package dev.refine.vulkan.util;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

public final class VUtil {
    /** The JDK's Unsafe instance, taken from its private theUnsafe field. */
    public static final Unsafe UNSAFE;

    static {
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            UNSAFE = (Unsafe) f.get(null);
        } catch (ReflectiveOperationException e) {
            // A failed lookup aborts class initialisation, so UNSAFE is never seen unset.
            throw new ExceptionInInitializerError(e);
        }
    }

    private VUtil() {
    }
}
