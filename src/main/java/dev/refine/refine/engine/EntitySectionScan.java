package dev.refine.refine.engine;

import dev.refine.refine.core.UnsignedRangeOrder;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongBidirectionalIterator;
import it.unimi.dsi.fastutil.longs.LongSortedSet;

import net.minecraft.core.SectionPos;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.EntitySection;
import net.minecraft.world.phys.AABB;

/**
 * Visits the accessible, non-empty {@link EntitySection}s around a box.
 *
 * <p>When the section range fits {@link UnsignedRangeOrder}'s bounds and it prefers a direct walk, the
 * box's (x, y, z) cells are probed in the map one by one, in {@link UnsignedRangeOrder}'s segment
 * order. Otherwise the {@code sectionIds} set is walked per x column, as
 * {@code EntitySectionStorage} does.
 */
public final class EntitySectionScan
{
   private EntitySectionScan()
   {
   }

   /**
    * {@code EntitySectionStorage.forEachAccessibleNonEmptySection}, on a storage passed in by the caller.
    * {@code sectionIds} is only used by the fallback walk.
    */
   public static <T extends EntityAccess> void forEach(Long2ObjectMap<EntitySection<T>> sections, LongSortedSet sectionIds, AABB box,
      AbortableIterationConsumer<EntitySection<T>> consumer)
   {
      // Sections are 16 blocks wide, so each bound is widened by a margin before converting: 2
      // blocks on x and z, 4 below the box and none above it.
      int minX = SectionPos.m_175552_(box.f_82288_ - 2.0D);
      int minY = SectionPos.m_175552_(box.f_82289_ - 4.0D);
      int minZ = SectionPos.m_175552_(box.f_82290_ - 2.0D);
      int maxX = SectionPos.m_175552_(box.f_82291_ + 2.0D);
      int maxY = SectionPos.m_175552_(box.f_82292_ + 0.0D);
      int maxZ = SectionPos.m_175552_(box.f_82293_ + 2.0D);
      // Every bound must fit UnsignedRangeOrder's bit widths (22 for x and z, 20 for y) and
      // preferDirect must agree; otherwise the sectionIds walk is used, so any range that fails
      // these checks still gets visited.
      if (minX <= maxX && UnsignedRangeOrder.fits(minX, maxX, 22) && maxX < 2097151
         && UnsignedRangeOrder.fits(minY, maxY, 20) && UnsignedRangeOrder.fits(minZ, maxZ, 22)
         && UnsignedRangeOrder.preferDirect(minY, maxY, minZ, maxZ, sections.size()))
      {
         direct(sections, minX, minY, minZ, maxX, maxY, maxZ, consumer);
      }
      else
      {
         vanilla(sections, sectionIds, minX, minY, minZ, maxX, maxY, maxZ, consumer);
      }
   }

   private static <T extends EntityAccess> void direct(Long2ObjectMap<EntitySection<T>> sections, int minX, int minY, int minZ, int maxX, int maxY,
      int maxZ, AbortableIterationConsumer<EntitySection<T>> consumer)
   {
      // An empty map cannot hold a match, so the probing loops are skipped entirely.
      if (sections.isEmpty())
      {
         return;
      }
      if (minX == maxX && minY == maxY && minZ == maxZ)
      {
         // A single section: order does not matter, one probe is enough.
         EntitySection<T> section = sections.get(SectionPos.m_123209_(minX, minY, minZ));

         if (section != null && !section.m_156833_() && section.m_156848_().m_157694_())
         {
            consumer.m_260972_(section);
         }
         return;
      }

      int zSegments = UnsignedRangeOrder.segments(minZ, maxZ);
      int ySegments = UnsignedRangeOrder.segments(minY, maxY);

      // Order is x, then z segments, then y segments; the consumer sees sections in this order,
      // and an abort stops the whole walk at once.
      for (int x = minX; x <= maxX; x++)
      {
         for (int zs = 0; zs < zSegments; zs++)
         {
            int zEnd = UnsignedRangeOrder.segmentEnd(minZ, maxZ, zs);

            for (int z = UnsignedRangeOrder.segmentStart(minZ, maxZ, zs); z <= zEnd; z++)
            {
               for (int ys = 0; ys < ySegments; ys++)
               {
                  int yEnd = UnsignedRangeOrder.segmentEnd(minY, maxY, ys);

                  for (int y = UnsignedRangeOrder.segmentStart(minY, maxY, ys); y <= yEnd; y++)
                  {
                     EntitySection<T> section = sections.get(SectionPos.m_123209_(x, y, z));

                     // A section is visited only when present, not empty and its status is
                     // accessible; the consumer's abort result ends the scan.
                     if (section != null && !section.m_156833_() && section.m_156848_().m_157694_() && consumer.m_260972_(section).m_261146_())
                     {
                        return;
                     }
                  }
               }
            }
         }
      }
   }

   /** Vanilla's {@code sectionIds}-driven walk, one x column at a time. */
   public static <T extends EntityAccess> void vanilla(Long2ObjectMap<EntitySection<T>> sections, LongSortedSet sectionIds, int minX, int minY, int minZ,
      int maxX, int maxY, int maxZ, AbortableIterationConsumer<EntitySection<T>> consumer)
   {
      for (int x = minX; x <= maxX; x++)
      {
         // Keys for one x span from y and z equal to 0 up to y and z equal to -1, because the
         // packed y and z bits read as unsigned within a column; the subset therefore covers the
         // whole x column.
         long from = SectionPos.m_123209_(x, 0, 0);
         long to = SectionPos.m_123209_(x, -1, -1);
         // The bound is exclusive, so one is added to include the last key of the column.
         LongBidirectionalIterator iterator = sectionIds.subSet(from, to + 1L).iterator();

         while (iterator.hasNext())
         {
            long key = iterator.nextLong();
            int y = SectionPos.m_123225_(key);
            int z = SectionPos.m_123230_(key);

            // The column holds every y and z for this x, so out-of-range keys are filtered here
            // instead of by the subset.
            if (y >= minY && y <= maxY && z >= minZ && z <= maxZ)
            {
               EntitySection<T> section = sections.get(key);

               if (section != null && !section.m_156833_() && section.m_156848_().m_157694_() && consumer.m_260972_(section).m_261146_())
               {
                  return;
               }
            }
         }
      }
   }
}
