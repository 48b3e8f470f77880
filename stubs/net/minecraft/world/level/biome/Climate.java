// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.Climate (host program; see README).
package net.minecraft.world.level.biome;

public class Climate {
    /** Samples the climate parameters biome sources choose by; it carries no state of its own here. */
    public record Sampler() {
    }
}
