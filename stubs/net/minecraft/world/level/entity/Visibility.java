// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.entity.Visibility (host program; see README).
package net.minecraft.world.level.entity;

/** How far an entity section is loaded: hidden sections are not searched. */
public enum Visibility {
    /**
     * Only the accessible flag; vanilla's also tells ticking.
     */
    HIDDEN(false), TRACKED(true), TICKING(true);

    private final boolean accessible;

    Visibility(boolean accessible) {
        this.accessible = accessible;
    }

    public boolean m_157694_() {
        return accessible;
    }
}
