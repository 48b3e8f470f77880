// Stand-in for Forge 1.20.1's net.minecraftforge.client.ConfigScreenHandler (host program; see README).
package net.minecraftforge.client;

import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class ConfigScreenHandler {
    /** Extension point behind the mods list's Config button: (minecraft, parent screen) -> config screen. */
    public record ConfigScreenFactory(BiFunction<Minecraft, Screen, Screen> screenFunction) {
    }
}
