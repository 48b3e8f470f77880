// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.LoadingOverlay (host program; see README).
package net.minecraft.client.gui.screens;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ReloadInstance;

/** The overlay shown while resources reload; holds the reload and the callback for its end. */
public class LoadingOverlay extends Overlay {
    private final Minecraft minecraft;
    private final ReloadInstance reload;
    private final Consumer<Optional<Throwable>> onFinish;
    private final boolean fadeIn;

    /**
     * Never draws or calls onFinish, unlike vanilla.
     */
    public LoadingOverlay(Minecraft minecraft, ReloadInstance reload, Consumer<Optional<Throwable>> onFinish, boolean fadeIn) {
        this.minecraft = minecraft;
        this.reload = reload;
        this.onFinish = onFinish;
        this.fadeIn = fadeIn;
    }
}
