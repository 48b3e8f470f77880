// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ImposterProtoChunk (host program; see README).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A full chunk shown to generation code as a proto chunk; every read goes to the wrapped chunk. */
public class ImposterProtoChunk implements LightChunk {
    private final LevelChunk wrapped;

    /**
     * Unlike vanilla's: no allowWrites flag, not a ProtoChunk.
     */
    public ImposterProtoChunk(LevelChunk wrapped) {
        this.wrapped = wrapped;
    }

    public LevelChunk m_62768_() {
        return wrapped;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return wrapped.m_8055_(pos);
    }

    @Override
    public int m_141928_() {
        return wrapped.m_141928_();
    }

    @Override
    public int m_141937_() {
        return wrapped.m_141937_();
    }
}
