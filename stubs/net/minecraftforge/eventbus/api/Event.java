// Stand-in for Forge 1.20.1's net.minecraftforge.eventbus.api.Event (host program; see README).
package net.minecraftforge.eventbus.api;

public class Event {
    /** Nothing the mod posts or listens to is canceled. */
    public boolean isCanceled() {
        return false;
    }
}
