// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.entity.EntitySection (host program; see README).
package net.minecraft.world.level.entity;

import net.minecraft.util.ClassInstanceMultiMap;

/** The entities in one 16-block section cube, with the section's load status. */
public class EntitySection<T extends EntityAccess> {
    private final ClassInstanceMultiMap<T> storage;
    private final Visibility chunkStatus;

    public EntitySection(Class<T> entityClass, Visibility chunkStatus) {
        this.storage = new ClassInstanceMultiMap<>(entityClass);
        this.chunkStatus = chunkStatus;
    }

    public void add(T entity) {
        storage.add(entity);
    }

    public boolean remove(T entity) {
        return storage.remove(entity);
    }

    public boolean m_156833_() {
        return storage.isEmpty();
    }

    public Visibility m_156848_() {
        return chunkStatus;
    }
}
