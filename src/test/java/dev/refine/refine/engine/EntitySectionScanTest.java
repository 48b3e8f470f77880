/*
 * Fills a map of entity sections around the origin from a seeded Random. It then compares
 * EntitySectionScan.forEach, which takes a world box, with EntitySectionScan.vanilla, which takes
 * inclusive section bounds, by the list of sections each visits. The map and the sorted key set
 * are filled together and must hold the same keys, since both scans take both.
 */
package dev.refine.refine.engine;

import static org.junit.jupiter.api.Assertions.*;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongAVLTreeSet;
import it.unimi.dsi.fastutil.longs.LongSortedSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.SectionPos;
import net.minecraft.util.AbortableIterationConsumer.Continuation;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.EntitySection;
import net.minecraft.world.level.entity.Visibility;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class EntitySectionScanTest {
    private record Thing() implements EntityAccess {
        @Override public AABB m_20191_() { return null; }
    }

    private final Long2ObjectMap<EntitySection<Thing>> sections = new Long2ObjectOpenHashMap<>();
    /**
     * Sorted packed section keys, holding exactly the keys put into sections.
     */
    private final LongSortedSet ids = new LongAVLTreeSet();

    private List<EntitySection<Thing>> scan(AABB box, int abortAt) {
        List<EntitySection<Thing>> seen = new ArrayList<>();
        EntitySectionScan.forEach(sections, ids, box, s -> {
            seen.add(s);
            // An abortAt of -1 never equals a list size, so the whole scan runs.
            return seen.size() == abortAt ? Continuation.ABORT : Continuation.CONTINUE;
        });
        return seen;
    }

    private List<EntitySection<Thing>> vanilla(int min, int max) {
        List<EntitySection<Thing>> seen = new ArrayList<>();
        // The same min and max are passed for all three axes, so the bounds form a cube of
        // sections.
        EntitySectionScan.vanilla(sections, ids, min, min, min, max, max, max, s -> {
            seen.add(s);
            return Continuation.CONTINUE;
        });
        return seen;
    }

    @Test
    void theDirectWalkVisitsVanillasSectionsInVanillasOrderAndStopsOnAbort() {
        // Sections around the origin, so ranges cross zero: missing, empty, hidden or holding one thing.
        Random random = new Random(7);
        // Six values per axis make 216 positions; kind 0 leaves roughly a quarter of them missing.
        for (int x = -3; x <= 2; x++) for (int y = -3; y <= 2; y++) for (int z = -3; z <= 2; z++) {
            int kind = random.nextInt(4);
            if (kind == 0) continue;
            // Kind 1 is empty and ticking, kind 2 hidden with one thing, kind 3 ticking with one
            // thing.
            EntitySection<Thing> section = new EntitySection<>(Thing.class, kind == 2 ? Visibility.HIDDEN : Visibility.TICKING);
            if (kind != 1) section.add(new Thing());
            long key = SectionPos.m_123209_(x, y, z);
            sections.put(key, section);
            ids.add(key);
        }
        // Guards the 64-key threshold that the wide case relies on.
        assertTrue(ids.size() >= 64);
        // Widened by 2 on x/z and 4 below: sections -2..1 (16 y/z cells, always direct) and -3..2
        // (36 cells, direct with 64 or more stored keys).
        AABB small = new AABB(-20, -20, -20, 20, 20, 20);
        AABB wide = new AABB(-36, -44, -36, 36, 36, 36);
        List<EntitySection<Thing>> expected = vanilla(-2, 1);
        assertTrue(expected.size() > 3);
        assertEquals(expected, scan(small, -1));
        assertEquals(vanilla(-3, 2), scan(wide, -1));
        // Aborting at the third section returns the full walk's first three, so the visiting order
        // matches as well.
        assertEquals(expected.subList(0, 3), scan(small, 3));
    }
}
