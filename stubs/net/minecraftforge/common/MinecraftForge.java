// Stand-in for Forge 1.20.1's net.minecraftforge.common.MinecraftForge (host program; see README).
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The game-wide bus: ticks, frames, GUI and screen events. */
    public static final IEventBus EVENT_BUS = new EventBus();
}
