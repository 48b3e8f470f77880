// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.DimensionSpecialEffects (host program; see README).
package net.minecraft.client.renderer;

/** How a dimension's sky and fog look; one subclass per vanilla dimension. */
public abstract class DimensionSpecialEffects {
    public static class OverworldEffects extends DimensionSpecialEffects {
    }

    public static class NetherEffects extends DimensionSpecialEffects {
    }

    public static class EndEffects extends DimensionSpecialEffects {
    }
}
