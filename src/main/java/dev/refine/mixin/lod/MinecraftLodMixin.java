package dev.refine.mixin.lod;

import dev.refine.refine.lod.LodSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs the LOD session lifecycle on the client's level changes: setLevel and clearLevel, at HEAD
 * while the old level is still current.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftLodMixin {
    /**
     * The current level. Read at HEAD, it is still the level being left.
     */
    @Shadow public ClientLevel f_91073_;

    @Inject(method = "m_91156_", at = @At("HEAD"))
    private void refine$lodSetLevel(ClientLevel level, CallbackInfo ci) {
        // Old level first, new one second. The old may be null when no level was loaded yet.
        LodSystem.onLevelChange(f_91073_, level);
    }

    @Inject(method = "m_91320_", at = @At("HEAD"))
    private void refine$lodClearLevel(Screen screen, CallbackInfo ci) {
        // No new level: the session of the old one ends.
        LodSystem.onLevelChange(f_91073_, null);
    }
}
