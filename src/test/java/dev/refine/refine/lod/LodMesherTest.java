/*
 * Meshes a 32 x 32 tile of generated columns, four longs each, against a stub material table, and
 * checks how vertices split into per-face, water and plant ranges. Id 2 maps to a material with a
 * tinted plant face and every other id to plain ground, so only the flower column can add
 * billboards.
 */
package dev.refine.refine.lod;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LodMesherTest {
    private static final LodMaterials.Face FACE = new LodMaterials.Face(1L, 0L, 0);
    private static final LodMaterials.Material GROUND = new LodMaterials.Material(FACE, FACE, FACE, null);
    private static final LodMaterials.Material FLOWER =
            new LodMaterials.Material(FACE, FACE, FACE, new LodMaterials.Face(2L, 0L, LodMaterials.TINTED));
    private static final LodMesher.Materials MATERIALS = new LodMesher.Materials() {
        @Override public LodMaterials.Material get(int id) { return id == 2 ? FLOWER : GROUND; }
        @Override public LodMaterials.Face water() { return FACE; }
        @Override public LodMaterials.Face snow() { return FACE; }
    };

    /**
     * faceStart holds cumulative offsets, so the difference of neighbouring entries is the vertex
     * count of one face; four means a single quad.
     */
    private static int count(LodMesher.Mesh m, int face) {
        return m.faceStart[face + 1] - m.faceStart[face];
    }

    @Test
    void flatTileMeshesToOneTopWithSkirtsThenWaterAndPlantsAddTheirRanges() {
        long[] d = new long[4096];
        LodSample.Column c = new LodSample.Column();
        for (int i = 0; i < 1024; i++) {
            c.reset(LodSample.SRC_GEN).height = 64;
            c.top = 1;
            c.write(d, i);
        }
        LodMesher.Mesh flat = LodMesher.build(d, 0, -64, MATERIALS);
        assertEquals(4, count(flat, LodMesher.FACE_UP)); // one greedy quad over all 32 x 32 cells
        assertEquals(0, count(flat, LodMesher.FACE_DOWN));
        for (int f = LodMesher.FACE_NORTH; f <= LodMesher.FACE_EAST; f++) assertTrue(count(flat, f) > 0);
        // plantStart equal to vertexCount means the plant range at the end of the vertex data is
        // empty.
        assertEquals(flat.vertexCount, flat.plantStart);
        assertEquals(0, flat.waterCount);
        // Skirts at the open tile edges reach down to the floor.
        assertEquals(-64, flat.minY);
        assertEquals(64, flat.maxY);
        flat.free();

        c.reset(LodSample.SRC_GEN).height = 60; // a pond 4 deep at (3, 3)
        c.top = 1;
        c.waterDepth = 4;
        c.write(d, 3 * 32 + 3);
        c.reset(LodSample.SRC_GEN).height = 64; // a flower at (10, 10)
        c.top = 1;
        c.plant = 2;
        c.write(d, 10 * 32 + 10);
        LodMesher.Mesh near = LodMesher.build(d, 0, -64, MATERIALS);
        assertEquals(4, near.waterCount);
        // Water heights are stored in eighths of a block: the pond surface is 60 + 4 = 64, and 64
        // * 8 - 1 = 511 sits one step below it.
        assertEquals(64 * 8 - 1, near.water.getShort(2)); // one eighth below the surface
        assertEquals(8, near.vertexCount - near.plantStart); // two crossed quads
        assertTrue(count(near, LodMesher.FACE_UP) > 4); // the pond floor and its rim split the top
        near.free();

        // Level 2 still has the flower column, yet its plant range stays empty.
        LodMesher.Mesh far = LodMesher.build(d, 2, -64, MATERIALS);
        assertEquals(far.vertexCount, far.plantStart); // no billboards past level 1
        far.free();
    }
}
