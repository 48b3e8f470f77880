// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LivingEntity (host program; see README).
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.level.Level;

/** An entity with a head that turns on its own and effects acting on it. */
public abstract class LivingEntity extends Entity {
    private final Set<MobEffect> activeEffects = new HashSet<>();
    public float f_20885_;
    public float f_20886_;

    protected LivingEntity(Level level, float width, float height, float eyeHeight) {
        super(level, width, height, eyeHeight);
    }

    public boolean m_21023_(MobEffect effect) {
        // Always false in this stub, since nothing adds to activeEffects.
        return activeEffects.contains(effect);
    }
}
