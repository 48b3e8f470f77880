// Stand-in for Minecraft 1.20.1's net.minecraft.Util (host program; see README).
package net.minecraft;

import java.io.File;

import org.apache.logging.log4j.LogManager;

public class Util {
    /** Milliseconds from a monotonic clock. */
    public static long m_137550_() {
        return System.nanoTime() / 1_000_000L;
    }

    public static OS m_137581_() {
        String name = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        if (name.contains("win")) return OS.WINDOWS;
        if (name.contains("mac")) return OS.OSX;
        // Any other OS name gives LINUX here; Minecraft also has SOLARIS and UNKNOWN.
        return OS.LINUX;
    }

    public enum OS {
        LINUX("xdg-open"), WINDOWS("explorer"), OSX("open");

        private final String opener;

        OS(String opener) {
            this.opener = opener;
        }

        /** Hands the file to the desktop's opener, as vanilla does; failures are logged only. */
        public void m_137644_(File file) {
            try {
                new ProcessBuilder(opener, file.getAbsolutePath()).start();
            } catch (Exception e) {
                LogManager.getLogger().error("Couldn't open file {}", file, e);
            }
        }
    }
}
