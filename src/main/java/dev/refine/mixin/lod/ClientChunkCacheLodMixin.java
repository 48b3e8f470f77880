package dev.refine.mixin.lod;

import dev.refine.refine.lod.LodSystem;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.world.level.chunk.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands chunks the client chunk cache lets go of to the LOD session, at HEAD while they are still
 * loaded: a dropped chunk, and on updateViewRadius the ring a shrinking radius forgets.
 */
@Mixin(ClientChunkCache.class)
public abstract class ClientChunkCacheLodMixin {
    /**
     * Runs at HEAD so the chunk is still in the cache when it is looked up and handed on.
     */
    @Inject(method = "m_104455_", at = @At("HEAD"))
    private void refine$lodDrop(int x, int z, CallbackInfo ci) {
        LodSystem.onChunkUnload(((ClientChunkCache) (Object) this).m_7587_(x, z, ChunkStatus.f_62326_, false));
    }

    @Inject(method = "m_104416_", at = @At("HEAD"))
    private void refine$lodViewRadius(int radius, CallbackInfo ci) {
        // Called before the radius changes, so LodSystem sees the cache with the old radius and
        // can find the ring that drops out.
        LodSystem.onViewRadius((ClientChunkCache) (Object) this, radius);
    }
}
