// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.worldselection.WorldOpenFlows (host program; see README).
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelStorageSource;

/** Opens and creates singleplayer worlds. */
public class WorldOpenFlows {
    public WorldOpenFlows(Minecraft minecraft, LevelStorageSource levelSource) {
    }

    public void m_233133_(Screen lastScreen, String levelId) {
        throw new UnsupportedOperationException("world loading");
    }

    public void m_233157_(String levelId, LevelSettings settings, WorldOptions options, Function<RegistryAccess, WorldDimensions> dimensions) {
        throw new UnsupportedOperationException("world creation");
    }
}
