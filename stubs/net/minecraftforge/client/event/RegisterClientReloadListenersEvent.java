// Stand-in for Forge 1.20.1's net.minecraftforge.client.event.RegisterClientReloadListenersEvent (host program; see README).
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

/** Mod-bus event: collects the reload listeners that run on every client resource reload. */
public class RegisterClientReloadListenersEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(PreparableReloadListener reloadListener) {
        listeners.add(reloadListener);
    }

    /** The listeners registered so far, in order; the host runs them on each reload. */
    public List<PreparableReloadListener> getListeners() {
        return listeners;
    }
}
