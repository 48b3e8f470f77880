/*
 * Gives code outside Window access to the window's event handler through a mixin accessor.
 */
package dev.refine.mixin.window;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.platform.WindowEventHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Window.class)
public interface WindowAccessor {

    @Accessor
    WindowEventHandler getEventHandler();

}
