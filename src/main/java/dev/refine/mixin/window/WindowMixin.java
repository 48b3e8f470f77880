/*
 * Replaces the Window constructor's request to Forge's immediate window handler, so the
 * constructor keeps the handle that VulkanWindowProvider.handoff returns.
 */
package dev.refine.mixin.window;

import com.mojang.blaze3d.platform.Window;

import dev.refine.forge.VulkanWindowProvider;

import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** The game window is made by {@link VulkanWindowProvider#handoff} instead of Forge's window provider. */
@Mixin(Window.class)
public abstract class WindowMixin {

    /**
     * The width, height, title and monitor suppliers pass through unchanged, so handoff sees the
     * values the constructor would have given Forge.
     */
    @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lnet/minecraftforge/fml/loading/ImmediateWindowHandler;setupMinecraftWindow(Ljava/util/function/IntSupplier;Ljava/util/function/IntSupplier;Ljava/util/function/Supplier;Ljava/util/function/LongSupplier;)J"))
    private long refine$vulkanWindow(IntSupplier width, IntSupplier height, Supplier<String> title, LongSupplier monitor) {
        return VulkanWindowProvider.handoff(width, height, title, monitor);
    }
}
