package dev.refine.mixin.sync;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.refine.refine.IdleFrameLimit;
import dev.refine.refine.sync.FramePacer;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;

/** The frame-rate limit the client loop applies after each frame: held to the idle limit, paced by FramePacer. */
@Mixin(Minecraft.class)
public abstract class FrameLimitM {

    /** An idle window is limited even at "unlimited" (260), which the loop would otherwise skip. */
    @ModifyConstant(method = "m_91383_", constant = @Constant(intValue = 260))
    private int refine$idleUnlimited(int unlimited) {
        // With an idle window the constant becomes Integer.MAX_VALUE, which no limit equals, so
        // the loop never treats the idle case as unlimited.
        return IdleFrameLimit.active((Minecraft) (Object) this) ? Integer.MAX_VALUE : unlimited;
    }

    @Redirect(method = "m_91383_", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;limitDisplayFPS(I)V"))
    private void refine$limit(int fps) {
        // Idle, the limit is at most IdleFrameLimit.LIMIT. Otherwise the loop's value passes
        // unchanged.
        int limit = IdleFrameLimit.active((Minecraft) (Object) this) ? Math.min(fps, IdleFrameLimit.LIMIT) : fps;
        // FramePacer gets the first try. Only when it returns false does RenderSystem apply the
        // limit.
        if (!FramePacer.limit(limit)) RenderSystem.limitDisplayFPS(limit);
    }
}
