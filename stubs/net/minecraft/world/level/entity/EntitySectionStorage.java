// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.entity.EntitySectionStorage (host program; see README).
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongAVLTreeSet;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSortedSet;

import javax.annotation.Nullable;

import net.minecraft.core.SectionPos;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.phys.AABB;

/** A level's entity sections by packed section position, with the positions also kept sorted. */
public class EntitySectionStorage<T extends EntityAccess> {
    private final Class<T> entityClass;
    private final Long2ObjectMap<EntitySection<T>> f_156852_ = new Long2ObjectOpenHashMap<>();
    private final LongSortedSet f_156853_ = new LongAVLTreeSet();

    public EntitySectionStorage(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    /** Visits the accessible, non-empty sections near the box, one x column of sections at a time. */
    public void m_188362_(AABB box, AbortableIterationConsumer<EntitySection<T>> consumer) {
        int minX = SectionPos.m_175552_(box.f_82288_ - 2.0D);
        int minY = SectionPos.m_175552_(box.f_82289_ - 4.0D);
        int minZ = SectionPos.m_175552_(box.f_82290_ - 2.0D);
        int maxX = SectionPos.m_175552_(box.f_82291_ + 2.0D);
        int maxY = SectionPos.m_175552_(box.f_82292_ + 0.0D);
        int maxZ = SectionPos.m_175552_(box.f_82293_ + 2.0D);
        for (int x = minX; x <= maxX; x++) {
            long from = SectionPos.m_123209_(x, 0, 0);
            long to = SectionPos.m_123209_(x, -1, -1);
            LongIterator it = f_156853_.subSet(from, to + 1L).iterator();
            while (it.hasNext()) {
                long key = it.nextLong();
                int y = SectionPos.m_123225_(key);
                int z = SectionPos.m_123230_(key);
                if (y >= minY && y <= maxY && z >= minZ && z <= maxZ) {
                    EntitySection<T> section = f_156852_.get(key);
                    if (section != null && !section.m_156833_() && section.m_156848_().m_157694_()
                            && consumer.m_260972_(section).m_261146_()) {
                        return;
                    }
                }
            }
        }
    }

    /** The entities of the type in the sections near the box whose box meets it, until the consumer aborts. */
    public <U extends T> void getEntities(Class<U> type, AABB box, AbortableIterationConsumer<? super U> consumer) {
        // Takes a Class where vanilla takes an EntityTypeTest.
        m_188362_(box, section -> section.getEntities(type, box, consumer));
    }

    public EntitySection<T> getOrCreateSection(long sectionPos) {
        EntitySection<T> section = f_156852_.get(sectionPos);
        if (section == null) {
            // Always TICKING here; vanilla asks the visibility function its constructor takes.
            section = new EntitySection<>(entityClass, Visibility.TICKING);
            f_156852_.put(sectionPos, section);
            f_156853_.add(sectionPos);
        }
        return section;
    }
}
