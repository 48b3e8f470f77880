// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.entity.EntityAccess (host program; see README).
package net.minecraft.world.level.entity;

import net.minecraft.world.phys.AABB;

/** What the entity section storage keeps: entities, as far as it is concerned. */
public interface EntityAccess {
    /**
     * One method; vanilla's interface has many more.
     */
    AABB m_20191_();
}
