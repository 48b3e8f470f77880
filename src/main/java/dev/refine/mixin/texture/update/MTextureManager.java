/*
 * Replaces the texture manager's tick. Nothing runs while Renderer.skipRendering is set. Otherwise
 * animated sprites are prepared when an upload is due, then every registered Tickable is ticked,
 * then layouts are transitioned.
 */
package dev.refine.mixin.texture.update;

import dev.refine.render.texture.AnimatedSprites;
import dev.refine.render.texture.SpriteUpdateUtil;
import dev.refine.vulkan.Renderer;

import java.util.Set;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.texture.Tickable;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(TextureManager.class)
public abstract class MTextureManager {

    @Shadow
    @Final
    private Set<Tickable> f_118469_;

    @Overwrite
    public void m_7673_() {
        if (Renderer.skipRendering) {
            return;
        }

        if (SpriteUpdateUtil.shouldUpload()) {
            AnimatedSprites.beforeTick();
        }

        for (Tickable texture : this.f_118469_) {
            texture.m_7673_();
        }

        // This runs after all ticks, so it sees every change the textures made in this pass.
        SpriteUpdateUtil.transitionLayouts();
    }

}
