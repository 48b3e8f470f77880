// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.RenderType (host program; see README).
package net.minecraft.client.renderer;

/** A kind of geometry the level draws in its own pass; only the section layers the level renderer names. */
public class RenderType {
    private static final RenderType SOLID = new RenderType();
    private static final RenderType TRANSLUCENT = new RenderType();

    /** solid */
    public static RenderType m_110451_() {
        return SOLID;
    }

    /** translucent */
    public static RenderType m_110466_() {
        return TRANSLUCENT;
    }
}
