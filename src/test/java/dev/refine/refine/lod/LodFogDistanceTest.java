package dev.refine.refine.lod;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LodFogDistanceTest {
    @Test
    void fogStartsAtVanillaGrowsTowardTheTargetAndFallsBackToTheNearestHole() {
        LodFogDistance fog = new LodFogDistance();
        // Times are in nanoseconds.
        fog.update(2048, 192, 0L);
        assertEquals(192, fog.distance(192)); // starts at vanilla
        fog.update(2048, 192, 50_000_000L);
        // 0.05 s at 256 + 1.5 * (2048 - 192) blocks/s.
        assertEquals(192 + 0.05f * (256 + 1.5f * 1856), fog.distance(192), 0.01f);
        // The gap since the last update is capped, so at most 0.05 + 0.1 s of growth has built up.
        fog.update(2048, 192, 60_000_000_000L); // a long pause counts as 0.1 s
        assertTrue(fog.distance(192) < 192 + 0.15f * (256 + 1.5f * 1856));
        fog.update(300, 192, 60_010_000_000L); // an unready tile at 300 blocks holds it there
        assertEquals(300, fog.distance(192));
        assertEquals(320, fog.distance(320)); // never below vanilla

        // Vanilla's start for an end: a tenth in front of it, 4 to 64 blocks.
        assertEquals(1984, LodSystem.vanillaFogStart(2048));
        assertEquals(90, LodSystem.vanillaFogStart(100));
        assertEquals(16, LodSystem.vanillaFogStart(20));
    }
}
