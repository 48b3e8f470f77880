package launch;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

class MixinHostTest {
    @TempDir Path run;

    @Test
    void everyMixinAppliesThroughTheRefmapAndWorksOnTheStandIns() throws Throwable {
        System.setProperty("refine.rundir", run.toString());
        // The launcher's start, up to the client.
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        MixinHost.loader = new GameLoader(urls.toArray(new URL[0]), MixinHostTest.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(MixinHost.loader);
        MixinBootstrap.init();
        Mixins.addConfiguration("refine.mixins.json");
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        // The first class loaded selects the config; the audit then loads every other target class, and a
        // mixin whose target member is not found fails loudly (defaultRequire 1).
        Class.forName("net.minecraft.client.Minecraft", false, MixinHost.loader);
        MixinEnvironment.getCurrentEnvironment().audit();
        try {
            Class.forName("dev.refine.MixinHostProbe", true, MixinHost.loader).getMethod("run", Path.class).invoke(null, run);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
