/*
 * Builds one chunk by hand, captures it into a palette-backed long array with LodCapture, and
 * reads each packed sample back through LodSample.Column. The column helper stacks blocks upward
 * from y 50 along local z 0. Under the z << 4 | x layout, test columns 0 to 3 therefore land at
 * capture indices 0 to 3, and an untouched corner column covers the void case.
 */
package dev.refine.refine.lod;

import static org.junit.jupiter.api.Assertions.*;

import java.util.OptionalLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;

import org.junit.jupiter.api.Test;

class LodCaptureTest {
    /**
     * Writes at world x 32 + x and z -16, which is local x and local z 0 of chunk (2, -1), whose
     * blocks span x 32..47 and z -16..-1.
     */
    private static void column(LevelChunk chunk, int x, Block... fromY50) {
        for (int i = 0; i < fromY50.length; i++) chunk.setBlockState(new BlockPos(32 + x, 50 + i, -16), fromY50[i].m_49966_());
    }

    @Test
    void captureWalksEachColumnDownIntoOneSamplePerBlockColumn() {
        ServerLevel level = new ServerLevel(Level.f_46428_, new DimensionType(OptionalLong.empty(), true, false, -64, 384), null, null, 0L);
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(2, -1));
        Holder<Biome> plains = Holder.direct(new Biome(0.8F, 0xC0D8FF, 0x3F76E4, 0x78A7FF, 0x91BD59, 0x77AB2F));
        // Fills the whole 4 x 4 x 96 biome grid in quart coordinates: x = q & 3, z = q >> 2 & 3, y
        // = (q >> 4) - 16, so q = 0 gives (0, -16, 0) and q = 1535 gives (3, 79, 3), covering
        // blocks -64 to 319.
        for (int q = 0; q < 16 * 96; q++) chunk.setBiome(q & 3, (q >> 4) - 16, q >> 2 & 3, plains);
        Block stone = Blocks.f_50069_, dirt = Blocks.f_50493_, grass = Blocks.f_50440_, water = Blocks.f_49990_;
        // y 50..: stone under dirt under grass with a plant; a lake; a tree; snow on grass.
        column(chunk, 0, stone, stone, stone, stone, stone, stone, stone, stone, stone, stone, stone, stone, dirt, dirt, grass, Blocks.f_50034_);
        column(chunk, 1, stone, stone, stone, stone, stone, stone, Blocks.f_49992_, water, water, water, water, water, water);
        column(chunk, 2, stone, stone, stone, stone, stone, stone, stone, stone, stone, stone, stone, stone, stone, stone, grass,
                Blocks.f_49999_, Blocks.f_49999_, Blocks.f_49999_, Blocks.f_50050_, Blocks.f_50050_, Blocks.f_50050_);
        column(chunk, 3, stone, grass, new SnowLayerBlock());

        LodPalette palette = new LodPalette(null);
        long[] d = LodCapture.capture(chunk, palette);
        assertEquals(256 * LodSample.W, d.length); // 16 x 16 columns, index z << 4 | x

        LodSample.Column c = new LodSample.Column().read(d, 0);
        assertEquals(LodSample.SRC_REAL, c.src);
        // Grass is at y 64 (50 + 14), so height is one above the top block; the plant at y 65 is
        // reported on its own, with its own height.
        assertEquals(65, c.height);
        assertEquals(grass.m_49966_(), palette.state(c.top));
        assertEquals(dirt.m_49966_(), palette.state(c.under));
        assertEquals(2, c.underDepth);
        assertEquals(stone.m_49966_(), palette.state(c.deep));
        assertEquals(Blocks.f_50034_.m_49966_(), palette.state(c.plant));
        assertEquals(1, c.plantHeight);
        assertEquals(0x91BD59, c.tint);

        c.read(d, 1);
        // Six stone reach y 55 and the f_49992_ block sits at y 56, so height is 57; the six water
        // blocks above give the depth, and the water tint is the biome's third value.
        assertEquals(57, c.height);
        assertEquals(6, c.waterDepth);
        assertEquals(Blocks.f_49992_.m_49966_(), palette.state(c.top));
        assertEquals(0x3F76E4, c.waterTint);

        c.read(d, 2);
        assertEquals(65, c.height);
        assertEquals(Blocks.f_50050_.m_49966_(), palette.state(c.canopy));
        // The f_50050_ blocks fill y 68..70, so canopyTop 6 is measured from height (71 - 65) and
        // canopyThick counts those three; the three f_49999_ blocks below them count as the plant.
        assertEquals(6, c.canopyTop);
        assertEquals(3, c.canopyThick);
        assertEquals(Blocks.f_49999_.m_49966_(), palette.state(c.plant));
        assertEquals(3, c.plantHeight);

        c.read(d, 3);
        assertTrue(c.snow);
        assertEquals(52, c.height);
        assertEquals(0, c.plant);

        c.read(d, 15 << 4 | 15);
        // Column 255 has no blocks set, so it reads back as void at the dimension's minimum y,
        // still marked real.
        assertTrue(c.isVoid);
        assertEquals(LodSample.SRC_REAL, c.src);
        assertEquals(-64, c.height);
    }
}
