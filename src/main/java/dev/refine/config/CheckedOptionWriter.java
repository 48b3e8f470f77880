/*
 * Closes a PrintWriter and reports success, since PrintWriter records I/O errors instead of
 * throwing them.
 */
package dev.refine.config;

import java.io.PrintWriter;

public final class CheckedOptionWriter {
    private CheckedOptionWriter() {}

    public static boolean close(PrintWriter writer) {
        writer.close();
        return !writer.checkError();
    }
}
