package dev.refine.render.vertex;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Vec3i;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Quad emitter that transforms a baked quad's vertices and hands each one to
 * {@link VertexConsumer#m_5954_}.
 */
public final class QuadPut {

  private QuadPut() {}

  /**
   * Whether a consumer's class and all of its superclasses belong to the Minecraft, Mojang, Forge
   * or Refine packages. Decided by class name and cached per implementation class.
   */
  private static final java.lang.ClassValue<Boolean> DIRECT =
      new java.lang.ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
          // Stops at Object; any class outside the listed prefixes in the chain makes the result
          // false.
          for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            String name = c.getName();
            if (!name.startsWith("net.minecraft.")
                && !name.startsWith("com.mojang.")
                && !name.startsWith("net.minecraftforge.")
                && !name.startsWith("dev.refine.")) return false;
          }
          return true;
        }
      };

  public static boolean direct(VertexConsumer consumer) {
    // ClassValue caches the walk once per concrete consumer class.
    return DIRECT.get(consumer.getClass());
  }

  /** Render-thread scratch vectors; callers on other threads allocate their own. */
  private static final Vector3f RENDER_NORMAL = new Vector3f();
  private static final Vector4f RENDER_POS = new Vector4f();

  /**
   * Emit one quad. When {@code readExistingColor} is set, the quad's own vertex colours and alpha
   * are multiplied into the given colour.
   */
  public static void put(VertexConsumer consumer, PoseStack.Pose matrixEntry, BakedQuad quad,
      float[] brightness, float red, float green, float blue, float alpha, int[] lights, int light0, int overlay, boolean readExistingColor) {

    int[] quadData = quad.m_111303_();
    Vec3i vec3i = quad.m_111306_().m_122436_();

    Matrix4f matrix4f = matrixEntry.m_252922_();
    // Shared scratch vectors are only used on the render thread; other threads allocate, so
    // concurrent puts do not overwrite each other.
    boolean hot = RenderSystem.isOnRenderThread();
    Vector3f normal = (hot ? RENDER_NORMAL : new Vector3f()).set(vec3i.m_123341_(), vec3i.m_123342_(), vec3i.m_123343_());
    matrixEntry.m_252943_().transform(normal);

    Vector4f vector4f = hot ? RENDER_POS : new Vector4f();
    // Each vertex takes 8 ints: position xyz, colour, u, v, light, normal.
    int vertexCount = quadData.length / 8;

    for (int vertex = 0; vertex < vertexCount; ++vertex) {
      int base = vertex * 8;
      float px = Float.intBitsToFloat(quadData[base]);
      float py = Float.intBitsToFloat(quadData[base + 1]);
      float pz = Float.intBitsToFloat(quadData[base + 2]);
      int color = quadData[base + 3];
      // A null array means full brightness for every vertex.
      float bright = brightness != null ? brightness[vertex] : 1.0F;
      float r, g, b;
      if (readExistingColor) {
        // Baked colour is packed ABGR: red in the low byte, alpha in the top byte.
        r = (color & 0xFF) / 255F * bright * red;
        g = (color >> 8 & 0xFF) / 255F * bright * green;
        b = (color >> 16 & 0xFF) / 255F * bright * blue;
      } else {
        r = bright * red;
        g = bright * green;
        b = bright * blue;
      }
      int packed = lights != null ? lights[vertex] : light0;
      // Keep the brighter of the supplied and the baked light, per block and sky component.
      int baked = quadData[base + 6];
      // Block light is the low 16 bits and sky light the high 16 bits; each takes the larger of
      // supplied and baked.
      int light = Math.max(packed & 0xFFFF, baked & 0xFFFF)
          | Math.max(packed >> 16 & 0xFFFF, baked >>> 16) << 16;

      float u = Float.intBitsToFloat(quadData[base + 4]);
      float v = Float.intBitsToFloat(quadData[base + 5]);

      matrix4f.transform(vector4f.set(px, py, pz, 1.0F));
      int packedNormal = quadData[base + 7];
      byte nx = (byte) packedNormal, ny = (byte) (packedNormal >> 8), nz = (byte) (packedNormal >> 16);
      // An all-zero baked normal keeps the face normal computed above; otherwise the per-vertex
      // normal is transformed instead.
      if (nx != 0 || ny != 0 || nz != 0) {
        normal.set(nx / 127.0F, ny / 127.0F, nz / 127.0F);
        normal.mul(matrixEntry.m_252943_());
      }
      // Unsigned shift so alpha 255 is not read as negative.
      float vertexAlpha = readExistingColor ? alpha * (color >>> 24) / 255F : alpha;
      consumer.m_5954_(vector4f.x(), vector4f.y(), vector4f.z(), r, g, b, vertexAlpha, u, v,
          overlay, light, normal.x(), normal.y(), normal.z());
    }
  }
}
