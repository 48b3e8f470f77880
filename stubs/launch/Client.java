// Stand-in for Forge's client start (FML's mod loading and Minecraft's main): makes the client, constructs the
// @Mod class, posts the mod-bus events, optionally opens the mods list's Config screen, then runs the loop.
package launch;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

public final class Client {
    /** The mod's entry class; Forge finds it by its @Mod annotation, whose id must be in mods.toml. */
    private static final String MOD_CLASS = "dev.refine.forge.ReFineMod";

    public static void main(String[] args) throws Exception {
        Minecraft mc = new Minecraft(FMLPaths.GAMEDIR.get().toFile(), 854, 480);
        Class<?> modClass = Class.forName(MOD_CLASS);
        String modId = modClass.getAnnotation(Mod.class).value();
        // Matches text with spaces removed, unlike FML, which parses the TOML: a single-quoted
        // modId fails here.
        if (!modsToml().contains("modId=\"" + modId + "\"")) {
            throw new IllegalStateException("mod " + modId + " is not in META-INF/mods.toml");
        }
        modClass.getConstructor().newInstance();
        RegisterClientReloadListenersEvent reload = new RegisterClientReloadListenersEvent();
        FMLJavaModLoadingContext.get().getModEventBus().post(reload);
        reload.getListeners().forEach(mc::registerReloadListener);
        mc.m_91152_(null);
        for (String arg : args) {
            if (arg.equals("--config")) {
                ModLoadingContext.get().getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class)
                        .ifPresent(f -> mc.m_91152_(f.screenFunction().apply(mc, mc.f_91080_)));
            }
        }
        mc.m_91374_();
        System.exit(0);
    }

    private static String modsToml() throws IOException {
        try (InputStream in = Client.class.getClassLoader().getResourceAsStream("META-INF/mods.toml")) {
            return new String(in.readAllBytes()).replace(" ", "");
        }
    }
}
