// Stand-in for Minecraft 1.20.1's net.minecraft.client.ParticleStatus (host program; see README).
package net.minecraft.client;

public enum ParticleStatus {
    /**
     * Vanilla also has MINIMAL (id 2); it is absent here.
     */
    ALL, DECREASED;

    /** The id stored in options.txt: 0 all, 1 decreased. */
    public int m_35965_() {
        return ordinal();
    }
}
