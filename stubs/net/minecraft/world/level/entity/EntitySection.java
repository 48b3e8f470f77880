// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.entity.EntitySection (host program; see README).
package net.minecraft.world.level.entity;

import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.util.ClassInstanceMultiMap;
import net.minecraft.world.phys.AABB;

/** The entities in one 16-block section cube, with the section's load status. */
public class EntitySection<T extends EntityAccess> {
    private final ClassInstanceMultiMap<T> storage;
    /**
     * Fixed here; vanilla updates it through updateChunkStatus.
     */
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

    /** The entities of the type whose box meets the box, until the consumer aborts. */
    public <U extends T> AbortableIterationConsumer.Continuation getEntities(Class<U> type, AABB box,
                                                                              AbortableIterationConsumer<? super U> consumer) {
        // Filters by Class, where vanilla takes an EntityTypeTest.
        for (U entity : storage.m_13533_(type)) {
            if (entity.m_20191_().intersects(box) && consumer.m_260972_(entity).m_261146_()) {
                return AbortableIterationConsumer.Continuation.ABORT;
            }
        }
        return AbortableIterationConsumer.Continuation.CONTINUE;
    }

    public boolean m_156833_() {
        return storage.isEmpty();
    }

    public Visibility m_156848_() {
        return chunkStatus;
    }
}
