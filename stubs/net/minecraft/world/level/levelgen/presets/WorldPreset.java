// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.presets.WorldPreset (host program; see README).
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.WorldDimensions;

/** A world type offered on the create-world screen: the overworld's dimension type and generator. */
public class WorldPreset {
    /**
     * Only the overworld; vanilla presets keep every dimension.
     */
    private final DimensionType overworldType;
    private final ChunkGenerator overworldGenerator;

    public WorldPreset(DimensionType overworldType, ChunkGenerator overworldGenerator) {
        this.overworldType = overworldType;
        this.overworldGenerator = overworldGenerator;
    }

    public WorldDimensions m_247748_() {
        return new WorldDimensions(overworldType, overworldGenerator);
    }
}
