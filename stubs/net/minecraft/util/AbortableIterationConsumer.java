// Stand-in for Minecraft 1.20.1's net.minecraft.util.AbortableIterationConsumer (host program; see README).
package net.minecraft.util;

@FunctionalInterface
public interface AbortableIterationConsumer<T> {
    Continuation m_260972_(T value);

    enum Continuation {
        CONTINUE, ABORT;

        public boolean m_261146_() {
            return this == ABORT;
        }
    }
}
