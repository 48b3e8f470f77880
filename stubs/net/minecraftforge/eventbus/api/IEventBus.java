// Stand-in for Forge 1.20.1's net.minecraftforge.eventbus.api.IEventBus (host program; see README).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** NORMAL priority; the event type is the listener's parameter type. */
    <T extends Event> void addListener(Consumer<T> consumer);

    /** No event is cancelled here, so receiveCanceled changes nothing. */
    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer);

    /** Delivers the event to its listeners in priority order. */
    void post(Event event);
}
