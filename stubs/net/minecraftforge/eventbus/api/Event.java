// Stand-in for Forge 1.20.1's net.minecraftforge.eventbus.api.Event (host program; see README).
package net.minecraftforge.eventbus.api;

/** The base of all events; nothing the mod posts or listens to is cancelled, so there is no cancel state. */
public class Event {
}
