/*
 * Gives every block entity four extra fields, written in pairs through the two keep methods and
 * read back through the accessors: a light stamp with the packed light sampled under it, and a
 * render box with the block state it was kept for. The fields only store values; the dispatcher
 * mixin decides when light is re-sampled.
 */
package dev.refine.mixin.refine;

import dev.refine.interfaces.LightCached;
import dev.refine.render.chunk.BlockEntityBoxes;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Holds the kept-light and static render box on the block entity itself.
 */
@Mixin(BlockEntity.class)
public abstract class BlockEntityLightCacheM implements LightCached, BlockEntityBoxes.Cached {

    /**
     * Starts at Long.MIN_VALUE, which the light redirect treats as no stamp, so the first lookup
     * for a new block entity always samples fresh light.
     */
    @Unique private long refine$stamp = Long.MIN_VALUE;
    @Unique private int refine$kept;

    @Unique private AABB refine$box;
    /**
     * Both stay null until refine$keepRenderBox stores them together, the box paired with the
     * state passed alongside it.
     */
    @Unique private BlockState refine$boxState;

    @Override
    public long refine$lightStamp() {
        return this.refine$stamp;
    }

    @Override
    public int refine$light() {
        return this.refine$kept;
    }

    @Override
    public void refine$keepLight(long stamp, int packedLight) {
        this.refine$stamp = stamp;
        this.refine$kept = packedLight;
    }

    @Override
    public AABB refine$renderBox() {
        return this.refine$box;
    }

    @Override
    public BlockState refine$renderBoxState() {
        return this.refine$boxState;
    }

    @Override
    public void refine$keepRenderBox(BlockState state, AABB box) {
        this.refine$boxState = state;
        this.refine$box = box;
    }
}
