// Stand-in for Minecraft 1.20.1's net.minecraft.client.Screenshot (host program; see README).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Screenshot {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Saves the target's pixels as {@code screenshots/<name>} in the game directory; without a
     * name (the F2 key), as {@code screenshots/<date_time>.png}.
     */
    public static void m_92295_(File gameDirectory, String name, RenderTarget target, Consumer<Component> messageConsumer) {
        File dir = new File(gameDirectory, "screenshots");
        dir.mkdirs();
        File file = name != null ? new File(dir, name) : m_92287_(dir);
        try (NativeImage image = m_92279_(target)) {
            image.m_85066_(file.toPath());
            messageConsumer.accept(Component.m_237110_("screenshot.success", file.getName()));
        } catch (Exception e) {
            LOGGER.warn("Couldn't save screenshot", e);
            messageConsumer.accept(Component.m_237110_("screenshot.failure", e.getMessage()));
        }
    }

    /** getFile: a file named by the date and time that does not exist yet. */
    private static File m_92287_(File dir) {
        String date = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date());
        File file = new File(dir, date + ".png");
        for (int i = 1; file.exists(); i++) {
            // A second shot in the same second is named _1 here; vanilla starts at _2.
            file = new File(dir, date + "_" + i + ".png");
        }
        return file;
    }

    /** Reads the target's colour buffer into a new image. */
    public static NativeImage m_92279_(RenderTarget target) {
        NativeImage image = new NativeImage(target.f_83915_, target.f_83916_, false);
        image.m_85045_(0, true);
        return image;
    }
}
