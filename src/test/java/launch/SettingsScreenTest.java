/*
 * Drives the settings screen through a probe class loaded by MixinHost's loader, sharing one
 * booted client across all tests. A single static setup boots the launcher in a temporary run
 * directory and calls the probe's setUp. Each test then calls one named probe step, in the order
 * fixed by the annotations.
 */
package launch;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Runs under Xvfb. The settings screen as opened from the mods list, in the launcher's game class loader (the
 * options save reports through a mixin); the steps are in dev.refine.config.gui.SettingsScreenProbe.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettingsScreenTest {
    private static Class<?> probe;

    @BeforeAll
    static void launch() throws Throwable {
        Path run = Files.createTempDirectory("refine-settings");
        System.setProperty("refine.rundir", run.toString());
        Launcher.boot();
        probe = Class.forName("dev.refine.config.gui.SettingsScreenProbe", true, MixinHost.loader);
        step("setUp", run);
    }

    /**
     * Calls every public method with that name statically. An unknown name does nothing, and an
     * exception from the probe is rethrown unwrapped so the test reports its real cause.
     */
    private static void step(String name, Object... args) throws Throwable {
        try {
            for (Method m : probe.getMethods()) if (m.getName().equals(name)) m.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Test @Order(1)
    void pagesTabOrderSearchHelpCategoryPickerSmallWindowAndMenuScale() throws Throwable {
        step("navigate");
    }

    @Test @Order(2)
    void undoApplyAndDoneSaveBothFilesApplyTheConfigAndStayWhenTheSaveFails() throws Throwable {
        step("applyAndDone");
    }

    @Test @Order(3)
    void slidersTogglesSmartAndPresetsSetTheBoundOptions() throws Throwable {
        step("changeOptions");
    }
}
