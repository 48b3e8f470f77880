package launch;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.MixinEnvironment;

class MixinHostTest {
    @TempDir Path run;

    @Test
    void everyMixinAppliesThroughTheRefmapAndWorksOnTheStandIns() throws Throwable {
        System.setProperty("refine.rundir", run.toString());
        // The launcher's start, up to the client.
        Launcher.boot();
        // The first class loaded selects the config; the audit then loads every other target class, and a
        // mixin whose target member is not found fails loudly (defaultRequire 1).
        Class.forName("net.minecraft.client.Minecraft", false, MixinHost.loader);
        MixinEnvironment.getCurrentEnvironment().audit();
        try {
            // Loaded through MixinHost.loader so the probe runs against the mixed-in classes.
            Class.forName("dev.refine.MixinHostProbe", true, MixinHost.loader).getMethod("run", Path.class).invoke(null, run);
        } catch (InvocationTargetException e) {
            // Rethrows the probe's own failure instead of the reflection wrapper.
            throw e.getCause();
        }
    }
}
