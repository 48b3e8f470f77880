// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Entity (host program; see README).
package net.minecraft.world.entity;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Position, previous-tick position (for interpolation), rotation and motion of something in a
 * level, with a box of its width and height standing on its position.
 */
public abstract class Entity implements EntityAccess {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final int id = ENTITY_COUNTER.incrementAndGet();
    protected Level level;
    private final float width;
    private final float height;
    private final float eyeHeight;
    private double x, y, z;
    private AABB bb;
    private Vec3 deltaMovement = new Vec3(0.0D, 0.0D, 0.0D);
    private float yRot;
    private float xRot;
    /** Position at the start of the tick. */
    public double f_19854_, f_19855_, f_19856_;
    /** Position at the previous tick, interpolated from. */
    public double f_19790_, f_19791_, f_19792_;
    public float f_19859_;
    public float f_19860_;

    protected Entity(Level level, float width, float height, float eyeHeight) {
        this.level = level;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        m_6034_(0.0D, 0.0D, 0.0D);
    }

    public int m_19879_() {
        return id;
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        float w = width / 2.0F;
        this.bb = new AABB(x - w, y, z - w, x + w, y + height, z + w);
    }

    /** The position interpolated between the previous tick and now. */
    public Vec3 m_20318_(float partialTick) {
        return new Vec3(f_19790_ + (x - f_19790_) * partialTick, f_19791_ + (y - f_19791_) * partialTick,
                f_19792_ + (z - f_19792_) * partialTick);
    }

    public AABB m_20191_() {
        return bb;
    }

    public float m_20192_() {
        return eyeHeight;
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20334_(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_146922_(float yRot) {
        // Stores any float; Minecraft's setter logs a non-finite value and keeps the old one.
        this.yRot = yRot;
    }

    public void m_146926_(float xRot) {
        this.xRot = xRot;
    }
}
