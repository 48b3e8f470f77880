/*
 * Checks that SmartTuner switches between the player's settings and machine-derived ones as client
 * ticks pass. The test writes the player's options and a settings file listing all seven smart
 * keys, builds a client and registers the tuner. Each tick() posts a client tick and reads back
 * seven values in one fixed order. Outside a world the player's values stand, and after joining,
 * the SmartRules values apply. Emptying the smart list brings back the player's values, and
 * refilling it applies the rules again. A player edit is kept and saved, and leaving the world
 * restores the saved render distance.
 */
package dev.refine.refine.smart;

import static org.junit.jupiter.api.Assertions.*;

import dev.refine.Initializer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.VideoSettingsScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs under Xvfb. Smart on the stand-in client: join, switch off and on, the Video screen, leave. */
class SmartTunerTest {
    @TempDir Path run;
    /**
     * Assigned once the client exists; tick() reads from it, so it must be set before the first
     * tick.
     */
    Options o;

    /**
     * Posting the END phase lets the registered listener act. The result has five option values
     * followed by the config's ambient occlusion and culling, in the same order as the smart and
     * player lists below.
     */
    private List<Object> tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        return List.of(o.m_231984_().m_231551_(), o.m_232001_().m_231551_(), o.m_232060_().m_231551_(),
                o.m_232121_().m_231551_(), o.m_232119_().m_231551_(), Initializer.CONFIG.ambientOcclusion, Initializer.CONFIG.advCulling);
    }

    @Test
    void joiningAppliesTheMachineValuesAndThePlayersComeBackUnlessChangedSince() throws Exception {
        System.setProperty("refine.rundir", run.toString());
        Files.writeString(run.resolve("options.txt"), "renderDistance:12\nsimulationDistance:12\ngraphicsMode:fancy\nbiomeBlendRadius:3\nmipmapLevels:2\n");
        Files.createDirectories(run.resolve("config"));
        Files.writeString(run.resolve("config/refine_settings.json"), "{\"smart\": [\"renderDistance\", \"simulationDistance\","
                + " \"graphics\", \"biomeBlend\", \"mipmaps\", \"ambientOcclusion\", \"culling\"], \"ambientOcclusion\": 2, \"advCulling\": 2}");
        Minecraft mc = new Minecraft(run.toFile(), 320, 240);
        o = mc.f_91066_;
        Initializer.init();
        SmartTuner.register();
        // A copy, because the live list is cleared and then refilled from it below.
        List<String> keys = List.copyOf(Initializer.CONFIG.smart);
        // This machine's facts; there is no GPU device, so no VRAM and no discrete GPU.
        int threads = Runtime.getRuntime().availableProcessors();
        // The shift converts bytes to MiB, for example 4294967296 >> 20 = 4096; the 0 and false
        // are the VRAM and discrete-GPU inputs.
        int rd = SmartRules.renderDistance(threads, Runtime.getRuntime().maxMemory() >> 20, 0, false);
        // FAST and 4 are fixed expectations, while the other five come from the machine's thread
        // count or rd.
        List<Object> smart = List.of(rd, SmartRules.simulationDistance(threads, rd), GraphicsStatus.FAST,
                SmartRules.biomeBlend(threads), 4, SmartRules.ambientOcclusion(threads), SmartRules.culling(threads));
        // Mirrors the values written to options.txt and the settings file above.
        List<Object> player = List.of(12, 12, GraphicsStatus.FANCY, 3, 2, 2, 2);
        assertEquals(player, tick());

        // Creates and joins a fresh world, which is what lets the tuner apply the smart values.
        mc.m_231466_().m_233157_("smart", new LevelSettings("smart", GameType.CREATIVE, false, Difficulty.PEACEFUL,
                        true, new GameRules(), WorldDataConfiguration.f_244649_), new WorldOptions(1L, false, false),
                regs -> regs.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226437_).m_203334_().m_247748_());
        assertEquals(smart, tick());
        // With no keys left the tuner is off, and the next tick gives back the player's values.
        Initializer.CONFIG.smart.clear();
        assertEquals(player, tick());
        Initializer.CONFIG.smart.addAll(keys);
        assertEquals(smart, tick());

        // The player sets the simulation distance; closing the Video screen restores the rest and saves.
        o.m_232001_().m_231514_(7);
        mc.m_91152_(new VideoSettingsScreen());
        mc.m_91152_(null);
        // The player's values with only the second entry replaced by the edited 7.
        List<Object> edited = new ArrayList<>(player);
        edited.set(1, 7);
        // The file keeps the player's 12 beside the new 7, not the tuned rd.
        assertTrue(Files.readString(run.resolve("options.txt")).contains("renderDistance:12\nsimulationDistance:7\n"));
        // The render distance stays in Smart's range while playing; leaving the world gives back 12.
        edited.set(0, rd);
        assertEquals(edited, tick());
        // Leaves the world; the next tick returns 12 while the edited 7 stays.
        mc.m_91399_();
        edited.set(0, 12);
        assertEquals(edited, tick());
    }
}
