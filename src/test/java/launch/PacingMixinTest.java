package launch;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs under Xvfb: the frame-limit and light-pacing mixins on the client loop and level, as the launcher applies them. */
class PacingMixinTest {
    @TempDir Path run;

    @Test
    void theLoopIsPacedAndHeldWhenIdleAndTheLightQueueFollowsThePacer() throws Throwable {
        System.setProperty("refine.rundir", run.toString());
        Launcher.boot();
        try {
            // The probe must run in the launcher's loader, where the mixins are applied; its own
            // failure is rethrown.
            Class.forName("dev.refine.refine.PacingProbe", true, MixinHost.loader).getMethod("run", Path.class).invoke(null, run);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
