// Stand-in for Minecraft 1.20.1's net.minecraft.util.FormattedCharSequence (host program; see README).
package net.minecraft.util;

/** One laid-out line of text, as produced by Font's split. */
@FunctionalInterface
public interface FormattedCharSequence {
    /**
     * Minecraft's version has no text(); it feeds characters to a sink.
     */
    String text();
}
