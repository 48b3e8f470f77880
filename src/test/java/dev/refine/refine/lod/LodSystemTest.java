/*
 * Drives LodSystem through the entry points the client hooks call, on one generated world under a
 * temporary run directory. Sessions start and stop on level changes. View-radius shrinks and chunk
 * unloads feed captures that are saved to the v3 cache, and a separate LodStore reads the saved
 * tiles back. Further tests cover generator sampling and weathering, and how applyConfig clamps
 * values, honours Smart keys and restarts a live session.
 */
package dev.refine.refine.lod;

import static org.junit.jupiter.api.Assertions.*;

import dev.refine.Initializer;
import dev.refine.config.Config;
import dev.refine.config.option.Options;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.OptionalLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The session's lifecycle as the client drives it through the LOD mixins, on the stand-in world. */
class LodSystemTest {
    @TempDir static Path run;
    static Minecraft mc;
    static ClientLevel level;
    static Path v3;

    @BeforeAll
    static void world() {
        // Set before the client is built; the cache path below expects the world to be saved under
        // this directory.
        System.setProperty("refine.rundir", run.toString());
        mc = new Minecraft(run.toFile(), 320, 240);
        mc.m_231466_().m_233157_("lod", new LevelSettings("lod", GameType.CREATIVE, false, Difficulty.PEACEFUL,
                true, new GameRules(), WorldDataConfiguration.f_244649_), new WorldOptions(7L, true, false), regs ->
                regs.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226437_).m_203334_().m_247748_());
        level = mc.f_91073_;
        v3 = run.resolve("saves/lod/refine_lod/minecraft_overworld/v3");
    }

    /**
     * Level-0 tiles span 2 x 2 chunks, so floorDiv by 2 picks the tile, e.g. chunk -3 falls in
     * tile -2.
     */
    private static long[] tile(int cx, int cz) {
        return new LodStore(v3.getParent()).load(0, Math.floorDiv(cx, 2), Math.floorDiv(cz, 2), false);
    }

    private static boolean real(long[] tile, int cx, int cz) {
        // Index of a chunk's first column in the 32 x 32 tile: chunk (3, -1) has floorMod offsets
        // (1, 1), giving 16 * 32 + 16 = 528, whose first long is at 528 * 4.
        int i = (Math.floorMod(cz, 2) * 16) * 32 + Math.floorMod(cx, 2) * 16;
        return tile != null && LodSample.src(tile[i * 4]) == LodSample.SRC_REAL;
    }

    @Test
    void sessionRunsPerLevelCapturesWhatLeavesAndReloadsItsCache() {
        LodSystem.onLevelChange(null, level); // MinecraftLodMixin at setLevel
        assertTrue(LodSystem.describe().startsWith("ReFine LOD: target 128 chunks"), LodSystem.describe());
        // The settings' Horizon switch shows the status in its help.
        Initializer.CONFIG = new Config();
        assertTrue(Options.getHorizonOpts()[0].options()[0].getTooltip().getString().contains("ReFine LOD: target"));

        ClientChunkCache cache = level.m_7726_();
        cache.tick(mc.f_91074_, 6);
        LodSystem.onViewRadius(cache, 6); // ClientChunkCacheLodMixin at updateViewRadius
        int pcx = Math.floorDiv((int) Math.floor(mc.f_91074_.m_20185_()), 16);
        int pcz = Math.floorDiv((int) Math.floor(mc.f_91074_.m_20189_()), 16);
        LodSystem.onViewRadius(cache, 2); // range 9 -> 5: the loaded ring at 6 goes to capture
        // The player's own chunk is captured through the unload path instead, which the
        // real(tile(pcx, pcz)) check below confirms.
        LodSystem.onChunkUnload(cache.m_7587_(pcx, pcz, ChunkStatus.f_62326_, false)); // at drop

        LodSystem.onLevelChange(level, null); // at clearLevel: close and save
        // Saves are awaited before any tile file is read back.
        LodSession.awaitSaves(30_000);
        assertTrue(LodSystem.describe().contains("inactive"));
        assertTrue(Files.isRegularFile(v3.resolve("palette.txt")));
        assertTrue(real(tile(pcx + 6, pcz), pcx + 6, pcz) && real(tile(pcx, pcz), pcx, pcz));
        // pcx ^ 1 flips the low bit, giving the other chunk of the same tile pair, since
        // floorDiv(x ^ 1, 2) equals floorDiv(x, 2) for negative x too.
        assertFalse(real(tile(pcx ^ 1, pcz), pcx ^ 1, pcz)); // inside the new range: still loaded

        // Second visit: the cached tile is loaded, so a capture adds to it instead of replacing it.
        LodSystem.onLevelChange(null, level);
        LodSystem.onChunkUnload(cache.m_7587_(pcx ^ 1, pcz, ChunkStatus.f_62326_, false));
        LodSystem.onLevelChange(level, null);
        LodSession.awaitSaves(30_000);
        // Both chunks are checked in the one tile: the earlier capture of pcx survives while pcx ^
        // 1 is added.
        assertTrue(real(tile(pcx, pcz), pcx ^ 1, pcz) && real(tile(pcx, pcz), pcx, pcz));

        // A dimension with a ceiling gets no session.
        ServerLevel server = mc.m_91092_().m_129880_(Level.f_46428_);
        ClientLevel nether = new ClientLevel(new ServerLevel(
                ResourceKey.create(Registries.DIMENSION, new ResourceLocation("the_nether")),
                new DimensionType(OptionalLong.of(18000), false, true, 0, 256),
                server.m_7726_().m_8481_(), server.m_7726_().m_214994_(), 7L), 7L);
        // Switching to the same level keeps a session running, so the following switch to the
        // nether is what turns it inactive.
        LodSystem.onLevelChange(level, level);
        assertFalse(LodSystem.describe().contains("inactive"));
        LodSystem.onLevelChange(level, nether);
        assertTrue(LodSystem.describe().contains("inactive"));
    }

    @Test
    void generatorSamplesTheWorldAndWeathersOnlyWhatItGenerated() {
        ServerLevel server = mc.m_91092_().m_129880_(Level.f_46428_);
        LodGenerator gen = new LodGenerator(server, new LodPalette(null));
        BlockPos spawn = server.m_220360_();
        LodSample.Column c = new LodSample.Column();
        // Sampling at spawn with level 1 fills the column from generation, and its height must
        // equal the OCEAN_FLOOR_WG heightmap value computed through the server for the same x and
        // z.
        gen.sample(spawn.m_123341_(), spawn.m_123343_(), 1, new BlockPos.MutableBlockPos(), c);
        assertEquals(LodSample.SRC_GEN, c.src);
        assertEquals(server.m_7726_().m_8481_().m_214096_(spawn.m_123341_(), spawn.m_123343_(),
                Heightmap.Types.OCEAN_FLOOR_WG, server, server.m_7726_().m_214994_()), c.height);

        // Two grass cells beside a 10-block drop; the capture that filled cell 37 meanwhile wins.
        long[] d = new long[4096];
        for (int i = 0; i < 1024; i++) {
            LodSample.Column g = new LodSample.Column().reset(i == 37 ? LodSample.SRC_REAL : LodSample.SRC_GEN);
            // Every column with x 6 is 10 blocks lower, so cells 37 (row 1, x 5) and 101 (row 3, x
            // 5) both sit beside the drop.
            g.height = i % 32 == 6 ? 60 : 70;
            g.top = gen.grass;
            g.write(d, i);
        }
        gen.weather(d, IntArrayList.of(37, 101), 1);
        assertEquals(gen.grass, LodSample.top(d[37 * 4]));
        // Only the generated cell 101 turns to stone; cell 37 is marked real, so weathering leaves
        // its grass.
        assertEquals(gen.stone, LodSample.top(d[101 * 4]));
    }

    @Test
    void applyConfigClampsWritesBackAndRestartsOnALiveToggle() {
        Config c = new Config();
        // With Smart cleared the manual values apply: 9999 clamps to 512, quality 5 to 2, and the
        // clamped distance is written back into the config.
        c.smart.clear();
        c.lodDistance = 9999;
        c.lodQuality = 5;
        LodSystem.applyConfig(c);
        assertEquals(512, LodSystem.distanceChunks);
        assertEquals(512, c.lodDistance);
        assertEquals(2, LodSystem.quality);
        c.lodDistance = 8;
        LodSystem.applyConfig(c);
        assertEquals(32, c.lodDistance);
        // Smart without a device: 128 chunks and quality 1; the manual value stays as it was.
        c.smart.add("lodDistance");
        c.smart.add("lodQuality");
        LodSystem.applyConfig(c);
        assertEquals(128, LodSystem.distanceChunks);
        assertEquals(1, LodSystem.quality);
        assertEquals(32, c.lodDistance);

        // Toggling lodEnabled while a session is live must stop and then restart it, as the
        // describe prefixes show; the final level change closes it again.
        LodSystem.onLevelChange(null, level);
        c.lodEnabled = false;
        LodSystem.applyConfig(c);
        assertTrue(LodSystem.describe().startsWith("ReFine LOD: disabled"));
        c.lodEnabled = true;
        LodSystem.applyConfig(c);
        assertTrue(LodSystem.describe().startsWith("ReFine LOD: target"));
        LodSystem.onLevelChange(level, null);
    }
}
