// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffects (host program; see README).
package net.minecraft.world.effect;

public class MobEffects {
    public static final MobEffect f_19610_ = new MobEffect("blindness");
    public static final MobEffect f_216964_ = new MobEffect("darkness");
}
