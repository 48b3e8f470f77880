// Stand-in for Forge 1.20.1's net.minecraftforge.eventbus.api.Event (host program; see README).
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;

    /** Cancelable event classes override this to return true. */
    public boolean isCancelable() {
        return false;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException("Event " + getClass().getName() + " is not cancelable");
        }
        canceled = cancel;
    }
}
