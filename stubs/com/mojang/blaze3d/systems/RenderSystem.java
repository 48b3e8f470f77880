// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.systems.RenderSystem (host program; see README).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.shaders.FogShape;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Render state the game keeps for shaders: fog, shader textures and matrices. There is no GPU, so
 * the GL state calls (blend, cull, depth, colour mask) change nothing.
 */
public class RenderSystem {
    private static Thread renderThread;
    private static float shaderFogStart;
    private static float shaderFogEnd = 1.0F;
    /**
     * Fixed at sphere; the game has setShaderFogShape to change it.
     */
    private static final FogShape shaderFogShape = FogShape.SPHERE;
    private static final int[] shaderTextures = new int[12];
    private static final Map<ResourceLocation, Integer> textureIds = new HashMap<>();
    private static final Matrix4f modelViewMatrix = new Matrix4f();
    private static final Matrix4f projectionMatrix = new Matrix4f();

    private static double lastDrawTime = Double.MIN_VALUE;

    /** Waits, pumping window events, until a frame at this rate is due. */
    public static void limitDisplayFPS(int fps) {
        double target = lastDrawTime + 1.0 / fps;
        double now;
        for (now = GLFW.glfwGetTime(); now < target; now = GLFW.glfwGetTime()) {
            GLFW.glfwWaitEventsTimeout(target - now);
        }
        lastDrawTime = now;
    }

    /** Starts the window system (GLFW), before the game window is made. */
    public static void initBackendSystem() {
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not be initialised");
        }
    }

    /** Makes the calling thread the render thread. */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void setShaderFogStart(float start) {
        shaderFogStart = start;
    }

    public static float getShaderFogStart() {
        return shaderFogStart;
    }

    public static void setShaderFogEnd(float end) {
        shaderFogEnd = end;
    }

    public static float getShaderFogEnd() {
        return shaderFogEnd;
    }

    public static FogShape getShaderFogShape() {
        return shaderFogShape;
    }

    public static void setShaderTexture(int unit, int textureId) {
        shaderTextures[unit] = textureId;
    }

    /** Binds the texture loaded from the location; it gets its id the first time it is bound. */
    public static void setShaderTexture(int unit, ResourceLocation location) {
        // Only counts ids, unlike the game, which loads the texture through its texture manager.
        shaderTextures[unit] = textureIds.computeIfAbsent(location, l -> TextureUtil.generateTextureId());
    }

    public static int getShaderTexture(int unit) {
        return shaderTextures[unit];
    }

    public static Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static void viewport(int x, int y, int width, int height) {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void enableDepthTest() {
    }

    public static void depthFunc(int func) {
    }

    public static void depthMask(boolean mask) {
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
    }
}
