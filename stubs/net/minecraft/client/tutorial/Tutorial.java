// Stand-in for Minecraft 1.20.1's net.minecraft.client.tutorial.Tutorial (host program; see README).
package net.minecraft.client.tutorial;

/** The tutorial hints; the stand-in shows none, so there is no running step to stop. */
public class Tutorial {
    /** Stops the running tutorial step. */
    public void m_94919_() {
    }
}
