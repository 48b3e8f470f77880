// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Component (host program; see README).
package net.minecraft.network.chat;

/** Chat/GUI text: literal or translatable, with appended siblings. */
public interface Component {
    /** The plain text, with translations resolved against the current language. */
    String getString();

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent m_237119_() {
        return m_237113_("");
    }
}
