// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.LevelRenderer (host program; see README).
package net.minecraft.client.renderer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

public class LevelRenderer {
    private final Minecraft minecraft;
    @Nullable
    private ChunkRenderDispatcher chunkRenderDispatcher;

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Drops all compiled sections; the chunk dispatcher is made once a level is loaded. */
    public void m_109818_() {
        if (minecraft.f_91073_ != null && chunkRenderDispatcher == null) {
            chunkRenderDispatcher = new ChunkRenderDispatcher();
        }
    }

    @Nullable
    public ChunkRenderDispatcher m_173015_() {
        return chunkRenderDispatcher;
    }

    public static int m_109541_(BlockAndTintGetter level, BlockPos pos) {
        return getLightColor(level, pos);
    }

    /** Packed sky and block light at the position (sky << 20 | block << 4). */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        // Light is answered by the level in the stand-in world.
        Level world = (Level) level;
        return world.m_45517_(LightLayer.SKY, pos) << 20 | world.m_45517_(LightLayer.BLOCK, pos) << 4;
    }
}
