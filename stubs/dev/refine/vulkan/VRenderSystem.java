// Inert stand-in for the Vulkan renderer backend's VRenderSystem (no GPU here; see README).
package dev.refine.vulkan;

import org.joml.Matrix4f;

public class VRenderSystem {
    public static boolean depthTest, depthMask, cull, logicOp;
    public static int colorMask, topology, depthFun, polygonMode;

    public static void setPrimitiveTopologyGL(int mode) { }
    public static void applyMVP(Matrix4f modelView, Matrix4f projection) { }
    public static void setModelOffset(float x, float y, float z) { }
}
