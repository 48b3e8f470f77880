// Stand-in for the Forge launcher (the program's start): sets up the mixin host and the game class loader,
// then hands over to launch.Client inside that loader (see README).
package launch;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher {
    public static void main(String[] args) throws Throwable {
        Class.forName("launch.Client", true, boot()).getMethod("main", String[].class).invoke(null, (Object) args);
    }

    /** Makes the game class loader with the Mixin transformer on it and enters Mixin's default phase. */
    static ClassLoader boot() throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        MixinHost.loader = new GameLoader(urls.toArray(new URL[0]), Launcher.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(MixinHost.loader);
        MixinBootstrap.init();
        Mixins.addConfiguration("refine.mixins.json");
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        return MixinHost.loader;
    }
}
