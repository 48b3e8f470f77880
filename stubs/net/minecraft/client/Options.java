// Stand-in for Minecraft 1.20.1's net.minecraft.client.Options (host program; see README).
package net.minecraft.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.tutorial.TutorialSteps;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** The game options, read from and saved to {@code options.txt} in the game directory. */
public class Options {
    private static final Logger LOGGER = LogManager.getLogger();

    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>("enableVsync", true);
    private final OptionInstance<Boolean> entityShadows = new OptionInstance<>("entityShadows", true);
    private final OptionInstance<Integer> guiScale = new OptionInstance<>("guiScale", 0);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("particles", ParticleStatus.ALL);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("renderDistance", 12);
    private final OptionInstance<Integer> simulationDistance = new OptionInstance<>("simulationDistance", 12);
    private final OptionInstance<Double> entityDistanceScaling = new OptionInstance<>("entityDistanceScaling", 1.0);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>("maxFps", 120);
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>("renderClouds", CloudStatus.FANCY);
    private final OptionInstance<GraphicsStatus> graphicsMode = new OptionInstance<>("graphicsMode", GraphicsStatus.FANCY);
    private final OptionInstance<Boolean> ambientOcclusion = new OptionInstance<>("ao", true);
    private final OptionInstance<Integer> mipmapLevels = new OptionInstance<>("mipmapLevels", 4);
    private final OptionInstance<Integer> biomeBlendRadius = new OptionInstance<>("biomeBlendRadius", 2);
    private final OptionInstance<Double> gamma = new OptionInstance<>("gamma", 0.5);
    private final OptionInstance<Integer> fov = new OptionInstance<>("fov", 70);
    private final OptionInstance<Boolean> bobView = new OptionInstance<>("bobView", true);
    private final OptionInstance<Boolean> forceUnicodeFont = new OptionInstance<>("forceUnicodeFont", false);
    private final List<OptionInstance<?>> saved = List.of(enableVsync, entityShadows, guiScale, forceUnicodeFont,
            particles, renderDistance, simulationDistance, entityDistanceScaling, framerateLimit, cloudStatus, graphicsMode,
            ambientOcclusion, mipmapLevels, biomeBlendRadius, gamma, fov, bobView);

    /** onboardAccessibility */
    public boolean f_263744_ = true;
    /** tutorialStep */
    public TutorialSteps f_92030_ = TutorialSteps.MOVEMENT;
    /** hideGui */
    public boolean f_92062_;
    /** renderDebug (F3) */
    public boolean f_92063_;
    /** languageCode */
    public String f_92075_ = "en_us";
    /** pauseOnLostFocus */
    public boolean f_92126_ = true;
    /**
     * This is always first person in this stub, whereas vanilla keeps a mutable camera type that
     * the perspective key cycles and setCameraType changes.
     */
    private final CameraType cameraType = CameraType.FIRST_PERSON;
    private final File optionsFile;

    public Options(File gameDirectory) {
        this.optionsFile = new File(gameDirectory, "options.txt");
        load();
    }

    public OptionInstance<Boolean> m_231817_() { return enableVsync; }
    public OptionInstance<Boolean> m_231830_() { return bobView; }
    public OptionInstance<Integer> m_231837_() { return fov; }
    public OptionInstance<Double> m_231927_() { return gamma; }
    public OptionInstance<Boolean> m_231818_() { return entityShadows; }
    public OptionInstance<Integer> m_231928_() { return guiScale; }
    public OptionInstance<ParticleStatus> m_231929_() { return particles; }
    public OptionInstance<Integer> m_231984_() { return renderDistance; }
    public OptionInstance<Integer> m_232001_() { return simulationDistance; }
    public OptionInstance<Double> m_232018_() { return entityDistanceScaling; }
    public OptionInstance<Integer> m_232035_() { return framerateLimit; }
    public OptionInstance<CloudStatus> m_232050_() { return cloudStatus; }
    public OptionInstance<GraphicsStatus> m_232060_() { return graphicsMode; }
    public OptionInstance<Boolean> forceUnicodeFont() { return forceUnicodeFont; }
    public OptionInstance<Boolean> m_232070_() { return ambientOcclusion; }
    public OptionInstance<Integer> m_232119_() { return mipmapLevels; }
    public OptionInstance<Integer> m_232121_() { return biomeBlendRadius; }

    /** Effective render distance; there is no server-imposed limit in the stand-in. */
    public int m_193772_() {
        return renderDistance.m_231551_();
    }

    public CameraType m_92176_() {
        return cameraType;
    }

    /** Writes options.txt, one {@code key:value} per line. */
    public void m_92169_() {
        try {
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(optionsFile), StandardCharsets.UTF_8));
            // Only these seventeen options and the four fields below are written, while vanilla
            // also saves keybinds, sound levels and a data version.
            for (OptionInstance<?> option : saved) {
                // Enum values are written as lowercase names and read back by uppercasing them,
                // e.g. particles:all, whereas vanilla's file holds numeric ids for particles and
                // graphicsMode and stores fov as a fraction rather than degrees.
                writer.println(option.key + ":" + text(option.m_231551_()));
            }
            writer.println("onboardAccessibility:" + f_263744_);
            writer.println("tutorialStep:" + text(f_92030_));
            writer.println("lang:" + f_92075_);
            writer.println("pauseOnLostFocus:" + f_92126_);
            writer.close();
        } catch (IOException e) {
            LOGGER.error("Failed to save options", e);
        }
    }

    private void load() {
        if (!optionsFile.exists()) {
            return;
        }
        try {
            // A value that fails to parse throws out of this loop to the catch below, so every
            // later line keeps its default, whereas vanilla logs the bad value and goes on to the
            // next option.
            for (String line : Files.readAllLines(optionsFile.toPath(), StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon);
                String value = line.substring(colon + 1);
                switch (key) {
                    case "onboardAccessibility" -> f_263744_ = Boolean.parseBoolean(value);
                    case "tutorialStep" -> f_92030_ = TutorialSteps.valueOf(value.toUpperCase(Locale.ROOT));
                    case "lang" -> f_92075_ = value;
                    case "pauseOnLostFocus" -> f_92126_ = Boolean.parseBoolean(value);
                    default -> {
                        for (OptionInstance<?> option : saved) {
                            if (option.key.equals(key)) {
                                set(option, value);
                            }
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Failed to load options", e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> void set(OptionInstance<T> option, String text) {
        T current = option.m_231551_();
        Object value;
        if (current instanceof Boolean) {
            value = Boolean.parseBoolean(text);
        } else if (current instanceof Integer) {
            value = Integer.parseInt(text);
        } else if (current instanceof Double) {
            value = Double.parseDouble(text);
        } else {
            value = Enum.valueOf((Class) ((Enum<?>) current).getDeclaringClass(), text.toUpperCase(Locale.ROOT));
        }
        option.m_231514_((T) value);
    }

    private static String text(Object value) {
        return value instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : String.valueOf(value);
    }
}
