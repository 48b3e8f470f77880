package dev.refine.forge;

import dev.refine.Initializer;
import dev.refine.config.gui.SettingsShots;
import dev.refine.config.gui.VOptionScreen;
import dev.refine.refine.bench.PresetBenchmark;
import dev.refine.refine.dev.CrossBenchHooks;
import dev.refine.refine.dev.RefineBench;
import dev.refine.refine.dev.SelfTest;
import dev.refine.refine.lod.LodSystem;
import dev.refine.refine.smart.SmartTuner;
import dev.refine.refine.ui.FrameMeter;
import dev.refine.refine.ui.LensOverlay;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Mod entry point; the constructor runs once when the mod loads, and every registration below
 * happens only on the physical client.
 */
@Mod("refine")
public final class ReFineMod {

    /**
     * The registration order below has no dependencies among the calls after init, except that the
     * reload listener goes on the mod bus while the others go on the Forge bus.
     */
    public ReFineMod() {
        // Client-only mod: nothing is set up on a dedicated server.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            // Returning before Initializer.init() means no client classes such as screens or
            // overlays are touched on a server.
            Initializer.LOGGER.warn("ReFine is a client-only mod, nothing to do on a dedicated server");
            return;
        }
        // Initialization runs before any listener is registered, so each handler below can rely on
        // it.
        Initializer.init();

        // Mods menu "Config" button -> the ReFine settings screen.
        ModLoadingContext.get().registerExtensionPoint(
                ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory(
                        (mc, parent) -> new VOptionScreen(
                                Component.m_237115_("refine.options.title"),
                                parent)));

        // Perf lens HUD, drawn after the GUI.
        MinecraftForge.EVENT_BUS.addListener((RenderGuiEvent.Post e) ->
                LensOverlay.renderOverlays(e.getGuiGraphics()));

        // Stats lens lines added to the F3 debug text. LOWEST priority so it runs after other
        // DebugText listeners; cancelled events are not received.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, CustomizeGuiOverlayEvent.DebugText.class, LensOverlay::renderDebugTextBatched);

        // Rebuild terrain lods after every resource reload (registered on the mod event bus).
        FMLJavaModLoadingContext.get().getModEventBus().addListener((RegisterClientReloadListenersEvent e) ->
                e.registerReloadListener((ResourceManagerReloadListener) rm ->
                        LodSystem.resourcesReloaded()
                ));

        // Auto-tuner.
        SmartTuner.register();

        // Automated preset benchmark.
        PresetBenchmark.register();

        // Frame-time meter.
        FrameMeter.register();

        // Cross-world bench hooks.
        CrossBenchHooks.register();

        // Self-test.
        SelfTest.register();

        // Instrumented bench.
        RefineBench.register();

        // Settings/HUD screenshot capture.
        SettingsShots.register();

    }

}
