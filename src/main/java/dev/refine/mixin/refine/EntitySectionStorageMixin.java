package dev.refine.mixin.refine;

import dev.refine.refine.engine.EntitySectionScan;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongSortedSet;

import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.EntitySection;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Direct section scan for {@link EntitySectionStorage#m_188362_}.
 *
 * <p>The sections overlapping the search box are visited by {@link EntitySectionScan}
 * using the section map and the sorted section key set.
 */
@Mixin(EntitySectionStorage.class)
public abstract class EntitySectionStorageMixin<T extends EntityAccess> {

    @Shadow
    @Final
    private Long2ObjectMap<EntitySection<T>> f_156852_;

    @Shadow
    @Final
    private LongSortedSet f_156853_;

    @Unique
    private static boolean refine$directSectionScan() {
        return true;
    }

    /**
     * Whole-method replacement: all overlap and abort handling for the search box is done by
     * EntitySectionScan over the section map and the sorted key set.
     */
    @Overwrite
    public void m_188362_(AABB searchBox, AbortableIterationConsumer<EntitySection<T>> consumer) {
        // Both shadowed collections are passed live, not copied; the scan sees the current
        // sections.
        EntitySectionScan.forEach(this.f_156852_, this.f_156853_, searchBox, consumer);
    }
}
