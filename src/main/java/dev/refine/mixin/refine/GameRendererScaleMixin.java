package dev.refine.mixin.refine;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.refine.refine.scale.RefineScale;
import dev.refine.refine.scale.RefineTemporal;

import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Joins ReFine Scale and its temporal upscaling to the frame: the world part of
 * {@code render} (renderLevel) draws into the scaled scene target, the hand into its own depth,
 * and the world projection carries the frame jitter.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererScaleMixin {

    /** render, at the start of the frame. */
    @Inject(method = "m_109093_", at = @At("HEAD"))
    private void refine$frameStart(CallbackInfo ci) {
        // Runs before anything of the frame is drawn.
        RefineScale.onFrameStart();
    }

    /** render's full-window viewport, onto the scene target while the world is redirected. */
    @Redirect(method = "m_109093_", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;viewport(IIII)V"))
    private void refine$viewport(int x, int y, int width, int height) {
        // v is filled with the request first. Whatever mapViewport leaves in it is what the
        // viewport is set to.
        int[] v = {x, y, width, height};
        RefineScale.mapViewport(x, y, width, height, v);
        RenderSystem.viewport(v[0], v[1], v[2], v[3]);
    }

    /** renderLevel begins the world. */
    @Inject(method = "m_109089_", at = @At("HEAD"))
    private void refine$beginWorld(CallbackInfo ci) {
        RefineScale.beginWorld();
    }

    /** getProjectionMatrix: the world (and hand) projection gets the frame jitter. */
    @Inject(method = "m_253088_", at = @At("RETURN"))
    private void refine$projection(double fov, CallbackInfoReturnable<Matrix4f> cir) {
        // At RETURN, so RefineTemporal sees the finished matrix the caller receives.
        RefineTemporal.onProjection(cir.getReturnValue());
    }

    /** Before LevelRenderer.renderLevel: the camera-rotated pose stack and the main camera. */
    @Inject(method = "m_109089_", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/LevelRenderer;m_109599_(Lcom/mojang/blaze3d/vertex/PoseStack;FJZLnet/minecraft/client/Camera;Lnet/minecraft/client/renderer/GameRenderer;Lnet/minecraft/client/renderer/LightTexture;Lorg/joml/Matrix4f;)V"))
    private void refine$level(float partialTick, long nanoTime, PoseStack poseStack, CallbackInfo ci) {
        // Placed just before LevelRenderer.renderLevel, so the pose stack already holds the camera
        // rotation.
        RefineTemporal.onLevel(poseStack, ((GameRenderer) (Object) this).m_109153_(), partialTick);
    }

    /** Before renderItemInHand. */
    @Inject(method = "m_109089_", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/GameRenderer;m_109120_(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/Camera;F)V"))
    private void refine$hand(CallbackInfo ci) {
        // The switch to the hand's depth comes after all of the level is drawn, so the world depth
        // is not mixed with the hand.
        RefineScale.beforeHand();
    }

    /** renderLevel returns: the scene is upscaled into the real target before post effects and the GUI. */
    @Inject(method = "m_109089_", at = @At("RETURN"))
    private void refine$endWorld(CallbackInfo ci) {
        // At RETURN, so the hand is already in the scene when it is upscaled. Anything drawn after
        // this goes to the real target.
        RefineScale.endWorld();
    }
}
