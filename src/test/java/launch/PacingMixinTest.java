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

/** Runs under Xvfb: the frame-limit and light-pacing mixins on the client loop and level, as the launcher applies them. */
class PacingMixinTest {
    @TempDir Path run;

    @Test
    void theLoopIsPacedAndHeldWhenIdleAndTheLightQueueFollowsThePacer() throws Throwable {
        System.setProperty("refine.rundir", run.toString());
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        MixinHost.loader = new GameLoader(urls.toArray(new URL[0]), PacingMixinTest.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(MixinHost.loader);
        MixinBootstrap.init();
        Mixins.addConfiguration("refine.mixins.json");
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        try {
            Class.forName("dev.refine.refine.PacingProbe", true, MixinHost.loader).getMethod("run", Path.class).invoke(null, run);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
