// Stand-in for Forge 1.20.1's net.minecraftforge.eventbus.api.EventPriority (host program; see README).
package net.minecraftforge.eventbus.api;

/** Listener order, first to last. */
public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
