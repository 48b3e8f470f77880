// Stand-in for Minecraft 1.20.1's net.minecraft.client.Minecraft (host program; see README).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.platform.WindowEventHandler;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.tutorial.Tutorial;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * The client: options, window and main render target, the open screen, and the level and player
 * once a world is opened. There is one, made by the launcher.
 */
public class Minecraft implements WindowEventHandler {
    private static Minecraft instance;

    /** gameDirectory */
    public final File f_91069_;
    public final Options f_91066_;
    public final Font f_91062_;
    public final GameRenderer f_91063_;
    public final LevelRenderer f_91060_;
    public final ParticleEngine f_91061_;
    public final Gui f_91065_;
    @Nullable
    public ClientLevel f_91073_;
    @Nullable
    public LocalPlayer f_91074_;
    @Nullable
    public Screen f_91080_;
    /** pause */
    public boolean f_91079_;
    @Nullable
    private Entity cameraEntity;
    @Nullable
    private IntegratedServer singleplayerServer;
    @Nullable
    private Overlay overlay;
    private final Window window;
    private final RenderTarget mainRenderTarget;
    private final LanguageManager languageManager;
    private final Tutorial tutorial;
    private final BlockRenderDispatcher blockRenderer;
    private final TextureManager textureManager = new TextureManager();
    private final LevelStorageSource levelSource;
    private final Thread gameThread;
    private final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    private volatile boolean running = true;
    /** The pointer in GUI units and the mouse button held, -1 for none (MouseHandler's state). */
    private double mouseX;
    private double mouseY;
    private int heldButton = -1;
    private boolean windowActive = true;
    /** Frames rendered in the last second; the client loop counts them. */
    private int fps;
    private int frames;
    /** When the next client tick is due, less 50 ms, and when the current second of frames began. */
    private long lastTick = System.nanoTime();
    private long second = lastTick;

    public Minecraft(File gameDirectory, int width, int height) {
        instance = this;
        this.gameThread = Thread.currentThread();
        RenderSystem.initRenderThread();
        RenderSystem.initBackendSystem();
        this.f_91069_ = gameDirectory;
        this.f_91066_ = new Options(gameDirectory);
        this.window = new Window(this, width, height);
        window.m_85380_(f_91066_.m_232035_().m_231551_());
        this.mainRenderTarget = new RenderTarget(window.m_85441_(), window.m_85442_());
        this.languageManager = new LanguageManager(f_91066_.f_92075_);
        this.levelSource = new LevelStorageSource(gameDirectory.toPath().resolve("saves"));
        this.f_91062_ = new Font();
        this.f_91063_ = new GameRenderer(this);
        this.f_91060_ = new LevelRenderer(this);
        this.f_91061_ = new ParticleEngine();
        this.f_91065_ = new Gui(this);
        this.tutorial = new Tutorial();
        this.blockRenderer = new BlockRenderDispatcher();
        m_5741_();
        // KeyboardHandler's part: F2 saves the frame drawn as a screenshot; the message is logged (no chat here).
        // Other keys and typed characters go to the open screen; with none open, releasing F3 toggles the debug screen.
        GLFW.glfwSetKeyCallback(window.m_85439_(), (handle, key, scancode, action, mods) -> {
            if (key == GLFW.GLFW_KEY_F2 && action == GLFW.GLFW_PRESS) {
                Screenshot.m_92295_(f_91069_, null, mainRenderTarget, message -> LogManager.getLogger().info(message.getString()));
            } else if (f_91080_ != null) {
                if (action == GLFW.GLFW_RELEASE) {
                    f_91080_.m_7920_(key, scancode, mods);
                } else {
                    f_91080_.m_7933_(key, scancode, mods);
                }
            } else if (key == GLFW.GLFW_KEY_F3 && action == GLFW.GLFW_RELEASE) {
                f_91066_.f_92063_ = !f_91066_.f_92063_;
            }
        });
        GLFW.glfwSetCharCallback(window.m_85439_(), (handle, codePoint) -> {
            if (f_91080_ != null) {
                // Modifiers are always 0 here; Minecraft passes the keys held.
                f_91080_.m_5534_((char) codePoint, 0);
            }
        });
        // MouseHandler's part: buttons, moves (drags while a button is held) and the wheel, in GUI units.
        GLFW.glfwSetMouseButtonCallback(window.m_85439_(), (handle, button, action, mods) -> {
            heldButton = action == GLFW.GLFW_PRESS ? button : -1;
            if (f_91080_ != null && action == GLFW.GLFW_PRESS) {
                f_91080_.m_6375_(mouseX, mouseY, button);
            } else if (f_91080_ != null) {
                f_91080_.m_6348_(mouseX, mouseY, button);
            }
        });
        GLFW.glfwSetCursorPosCallback(window.m_85439_(), (handle, x, y) -> {
            double guiX = x * window.m_85445_() / window.m_85441_();
            double guiY = y * window.m_85446_() / window.m_85442_();
            if (f_91080_ != null) {
                f_91080_.m_94757_(guiX, guiY);
                if (heldButton >= 0) {
                    f_91080_.m_7979_(guiX, guiY, heldButton, guiX - mouseX, guiY - mouseY);
                }
            }
            mouseX = guiX;
            mouseY = guiY;
        });
        GLFW.glfwSetScrollCallback(window.m_85439_(), (handle, dx, dy) -> {
            if (f_91080_ != null) {
                // The raw wheel offset goes on here; Minecraft first scales it by the wheel
                // sensitivity option.
                f_91080_.m_6050_(mouseX, mouseY, dy);
            }
        });
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    /**
     * Opens a screen (null closes it; with no level open that shows the title screen). The old
     * screen is told it was removed after Forge's closing event, the new one is initialised at the
     * GUI size.
     */
    public void m_91152_(@Nullable Screen screen) {
        Screen old = f_91080_;
        if (screen == null && f_91073_ == null) {
            screen = new TitleScreen();
        }
        // No Opening event is posted here, unlike Forge's client, where that event can cancel or
        // replace the new screen.
        if (old != null && screen != old) {
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
            old.m_7861_();
        }
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    /** Recomputes the GUI scale from the options and resizes the open screen and main target. */
    @Override
    public void m_5741_() {
        window.m_85378_(window.m_85385_(f_91066_.m_231928_().m_231551_(), m_91390_()));
        if (f_91080_ != null) {
            f_91080_.m_6574_(this, window.m_85445_(), window.m_85446_());
        }
        mainRenderTarget.m_83941_(window.m_85441_(), window.m_85442_(), false);
    }

    @Override
    public void m_7440_(boolean active) {
        this.windowActive = active;
    }

    /**
     * Joins a level of the integrated server, as vanilla's world load and login do: the client
     * level and the player are made, the player stands at the level's spawn and becomes the
     * camera, and the open screen is closed.
     */
    public void doWorldLoad(IntegratedServer server, ServerLevel serverLevel, long biomeZoomSeed) {
        this.singleplayerServer = server;
        ClientPacketListener connection = new ClientPacketListener(this);
        ClientLevel level = new ClientLevel(serverLevel, biomeZoomSeed);
        LocalPlayer player = new LocalPlayer(level, connection);
        BlockPos spawn = level.m_220360_();
        player.m_6034_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5);
        player.f_19854_ = player.f_19790_ = player.m_20185_();
        player.f_19855_ = player.f_19791_ = player.m_20186_();
        player.f_19856_ = player.f_19792_ = player.m_20189_();
        level.addEntity(player);
        m_91156_(level);
        this.f_91074_ = player;
        this.cameraEntity = player;
        m_91152_(null);
    }

    /** Makes the level current and has the level renderer start over with it. */
    public void m_91156_(@Nullable ClientLevel level) {
        this.f_91073_ = level;
        f_91060_.m_109818_();
    }

    /** The client loop: runTick until stop() or the window closes; an open world is left then. */
    public void m_91374_() {
        while (running) {
            // An exception from a tick or frame ends the loop here; Minecraft catches it and shows
            // a crash report.
            m_91383_(true);
        }
        if (f_91073_ != null) {
            m_91399_();
        }
    }

    /**
     * runTick: client ticks at 20 a second, then a frame (Forge's render tick around it), the
     * window's events and the frame count, then the frame-rate limit.
     */
    private void m_91383_(boolean renderLevel) {
        if (GLFW.glfwWindowShouldClose(window.m_85439_())) {
            m_91395_();
        }
        long now = System.nanoTime();
        for (int i = 0; renderLevel && i < 10 && now - lastTick >= 50_000_000L; i++) {
            m_91398_();
            lastTick += 50_000_000L;
        }
        if (now - lastTick >= 50_000_000L) {
            lastTick = now;
        }
        float partialTick = (now - lastTick) / 50_000_000F;
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START));
        f_91063_.m_109093_(partialTick, now, renderLevel);
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END));
        GLFW.glfwPollEvents();
        frames++;
        if (System.nanoTime() - second >= 1_000_000_000L) {
            fps = frames;
            frames = 0;
            second = System.nanoTime();
        }
        // Only an open screen gives the 60 cap here; Minecraft also caps at 60 while an overlay
        // shows.
        int limit = f_91073_ == null && f_91080_ != null ? 60 : window.m_85434_();
        if (limit < 260) {
            RenderSystem.limitDisplayFPS(limit);
        }
    }

    /**
     * A client tick: Forge's tick events around the texture tick (with a level open), the screen's
     * tick and the chunks kept around the player.
     */
    public void m_91398_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91073_ != null) {
            textureManager.m_7673_();
        }
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
        if (f_91073_ != null && f_91074_ != null) {
            f_91073_.m_7726_().tick(f_91074_, f_91066_.m_193772_());
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** Leaves the world (clearLevel), as vanilla's disconnect does. */
    public void m_91399_() {
        m_91320_(null);
    }

    /** Leaves the world: the integrated server stops and saves, the level and the player are dropped, the screen shows. */
    public void m_91320_(@Nullable Screen screen) {
        if (singleplayerServer != null) {
            singleplayerServer.m_7570_(false);
            singleplayerServer = null;
        }
        this.f_91073_ = null;
        this.f_91074_ = null;
        this.cameraEntity = null;
        m_91152_(screen);
    }

    /** Asks the client loop to end. */
    public void m_91395_() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public Window m_91268_() {
        return window;
    }

    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    public boolean m_91302_() {
        return windowActive;
    }

    public boolean m_91104_() {
        // This stub's loop never sets the flag, unlike Minecraft, which recomputes it each frame
        // from the open screen.
        return f_91079_;
    }

    public boolean m_91390_() {
        return f_91066_.forceUnicodeFont().m_231551_();
    }

    public int m_260875_() {
        return fps;
    }

    /** Whether the caller runs on the client thread. */
    public boolean m_18695_() {
        return Thread.currentThread() == gameThread;
    }

    @Nullable
    public Overlay m_91265_() {
        return overlay;
    }

    @Nullable
    public Entity m_91288_() {
        return cameraEntity;
    }

    @Nullable
    public IntegratedServer m_91092_() {
        return singleplayerServer;
    }

    /** The multiplayer server joined; the stand-in only plays singleplayer. */
    @Nullable
    public ServerData m_91089_() {
        return null;
    }

    public LevelStorageSource m_91392_() {
        return levelSource;
    }

    public WorldOpenFlows m_231466_() {
        return new WorldOpenFlows(this, levelSource);
    }

    public LanguageManager m_91102_() {
        return languageManager;
    }

    /** Registers a listener of resource reloads, as Forge's RegisterClientReloadListenersEvent hands them on. */
    public void registerReloadListener(PreparableReloadListener listener) {
        reloadListeners.add(listener);
    }

    /** Reloads resources: the stand-in's only resources are the lang files, read when text is shown; the listeners run. */
    public CompletableFuture<Void> m_91391_() {
        for (PreparableReloadListener listener : reloadListeners) {
            if (listener instanceof ResourceManagerReloadListener l) {
                // Listeners get a null resource manager here, and other kinds of listener are
                // skipped; Minecraft runs them all with its own manager.
                l.m_6213_(null);
            }
        }
        return CompletableFuture.completedFuture(null);
    }

    /** Reloads textures (after texture settings change), as a resource reload. */
    public CompletableFuture<Void> m_91088_() {
        return m_91391_();
    }

    /** updateMaxMipLevel: the stand-in has no texture atlases to rebuild with the new level. */
    public void m_91312_(int mipLevels) {
    }

    public Tutorial m_91300_() {
        return tutorial;
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }
}
