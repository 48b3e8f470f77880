// Stand-in for Minecraft 1.20.1's net.minecraft.client.Camera (host program; see README).
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** The view: placed each frame at the eyes of the camera entity, looking along its rotation. */
public class Camera {
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private BlockPos blockPosition = BlockPos.f_121853_;
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private Entity entity;

    /** Follows the entity's interpolated eye position and its rotation. */
    public void setup(Entity entity, float partialTick) {
        // Always at the eyes here; Minecraft's camera pulls back from the entity in third person.
        this.entity = entity;
        double x = entity.f_19854_ + (entity.m_20185_() - entity.f_19854_) * partialTick;
        double y = entity.f_19855_ + (entity.m_20186_() - entity.f_19855_) * partialTick + entity.m_20192_();
        double z = entity.f_19856_ + (entity.m_20189_() - entity.f_19856_) * partialTick;
        this.position = new Vec3(x, y, z);
        this.blockPosition = new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        double yaw = Math.toRadians(entity.m_146908_());
        double pitch = Math.toRadians(entity.m_146909_());
        forwards.set((float) (-Math.sin(yaw) * Math.cos(pitch)), (float) -Math.sin(pitch),
                (float) (Math.cos(yaw) * Math.cos(pitch)));
    }

    public Vec3 m_90583_() {
        return position;
    }

    public BlockPos m_90588_() {
        return blockPosition;
    }

    public Vector3f m_253058_() {
        return forwards;
    }

    public Entity m_90592_() {
        return entity;
    }

    /** The fluid the camera is in; the stand-in world has no fluids. */
    public FogType m_167685_() {
        return FogType.NONE;
    }
}
