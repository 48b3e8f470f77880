/*
 * Drives the settings screen by keyboard and mouse inside the game class loader. The steps share
 * one client and run directory held in static fields: setUp must run first, and each later step
 * sees what earlier ones left, such as the world applyAndDone loads. The seeded config puts render
 * distance under Smart, with render scale 80 and menu scale 1, and options.txt holds render
 * distance 3. Helpers find widgets by type or position, move focus with Tab, and click as a press
 * plus a release two pixels inside a button.
 */
package dev.refine.config.gui;

import static org.junit.jupiter.api.Assertions.*;

import dev.refine.Initializer;
import dev.refine.config.gui.widget.OptionWidget;
import dev.refine.config.gui.widget.VButtonWidget;
import dev.refine.config.option.Option;
import dev.refine.config.option.Options;
import dev.refine.config.option.Presets;
import dev.refine.config.option.RangeOption;
import dev.refine.refine.ReFinePace;
import dev.refine.refine.smart.Smart;
import dev.refine.refine.smart.SmartTuner;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.lwjgl.glfw.GLFW;

/** Runs inside the launcher's game class loader for launch.SettingsScreenTest, on the mixed-in stand-ins. */
public final class SettingsScreenProbe {
    private static Minecraft mc;
    private static Path run;

    public static void setUp(Path dir) throws Exception {
        run = dir;
        // Both files are written before the client and init are created, so they are read at
        // startup.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/refine_settings.json"), "{\"smart\": [\"renderDistance\"], \"renderScale\": 80, \"menuScale\": 1}");
        Files.writeString(dir.resolve("options.txt"), "renderDistance:3\nfov:90\n");
        mc = new Minecraft(dir.toFile(), 854, 480);
        Initializer.init();
        // The tuner is registered after init, so the client tick in applyAndDone reaches it.
        SmartTuner.register();
    }

    private static VOptionScreen open() {
        VOptionScreen screen = new VOptionScreen(Component.m_237115_("refine.options.title"), null);
        mc.m_91152_(screen);
        return screen;
    }

    private static <T> T child(Class<T> type) {
        // The first direct child of the current screen that has the given type; throws if there is
        // none.
        return mc.f_91080_.m_6702_().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    private static void key(int key) {
        mc.f_91080_.m_7933_(key, 0, 0);
    }

    private static void tabTo(Class<?> type) {
        // Up to 20 Tabs; if focus never reaches the type, the assertion fails instead of looping
        // forever.
        for (int i = 0; i < 20 && !type.isInstance(mc.f_91080_.m_7222_()); i++) key(GLFW.GLFW_KEY_TAB);
        assertInstanceOf(type, mc.f_91080_.m_7222_());
    }

    /** The first row the list shows, selected. */
    private static OptionWidget<?> first() {
        VOptionList list = child(VOptionList.class);
        list.focusEdge(false);
        return list.getSelectedWidget();
    }

    private static String name(OptionWidget<?> row) {
        return row.getName().getString();
    }

    /** Undo, Apply and Done: the buttons of the lowest row, left to right. */
    private static List<VButtonWidget> footer() {
        List<VButtonWidget> buttons = new ArrayList<>();
        int bottom = 0;
        // First pass finds the lowest button row, the largest Y among all buttons.
        for (var c : mc.f_91080_.m_6702_()) if (c instanceof VButtonWidget b) bottom = Math.max(bottom, b.getY());
        for (var c : mc.f_91080_.m_6702_()) if (c instanceof VButtonWidget b && b.getY() == bottom) buttons.add(b);
        buttons.sort(Comparator.comparingInt(VButtonWidget::getX));
        // Sorted by X, the last three on that row are taken, so any further buttons to their left
        // are ignored.
        return buttons.subList(buttons.size() - 3, buttons.size());
    }

    private static void click(VButtonWidget button) {
        Screen screen = mc.f_91080_;
        screen.m_6375_(button.getX() + 2, button.getY() + 2, 0);
        // A press then a release at the same point, both needed for the button to act.
        screen.m_6348_(button.getX() + 2, button.getY() + 2, 0);
    }

    /** Resizes the window as a player would; GLFW reports the new framebuffer size. */
    private static void resize(int width, int height) {
        GLFW.glfwSetWindowSize(mc.m_91268_().m_85439_(), width, height);
        // The new size arrives through window events, so this polls at most 100 times for 0.02 s
        // each, about two seconds, until the width matches.
        for (int i = 0; i < 100 && mc.m_91268_().m_85441_() != width; i++) GLFW.glfwWaitEventsTimeout(0.02);
    }

    public static void navigate() {
        VOptionScreen s = open();
        // menuScale 1 from the config: 854x480 units, the sidebar layout.
        assertEquals(1.0, mc.m_91268_().m_85449_());
        List<String> firsts = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            s.selectPage(i);
            // The selected first row of each of the six pages, in page order.
            firsts.add(name(first()));
        }
        assertEquals(List.of("Frame rate limit", "Preset", "Horizon", "Chunk culling", "Render scale", "Engine optimizations"), firsts);

        // Tab: six pages, the benchmark, search, the list, then Done and help (Undo and Apply are idle).
        s.selectPage(1);
        // Focus is cleared first, so the twelve Tabs below start from the first focusable child.
        s.m_7522_(null);
        List<String> order = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            key(GLFW.GLFW_KEY_TAB);
            order.add(s.m_7222_().getClass().getSimpleName());
        }
        assertEquals(List.of("VButtonWidget", "VButtonWidget", "VButtonWidget", "VButtonWidget", "VButtonWidget", "VButtonWidget",
                "VButtonWidget", "EditBox", "VOptionList", "VButtonWidget", "VButtonWidget", "VButtonWidget"), order);

        // The search filters the page and still does after a resize and after the help popup.
        tabTo(EditBox.class);
        // The query is typed one character at a time, as key events would deliver it.
        for (char c : "shadow".toCharArray()) s.m_5534_(c, 0);
        assertEquals("Entity shadows", name(first()));
        // The screen is laid out again here, and the filter must still apply afterwards.
        mc.m_5741_();
        assertEquals("Entity shadows", name(first()));
        key(GLFW.GLFW_KEY_F1);
        assertInstanceOf(OptionHelpScreen.class, mc.f_91080_);
        key(GLFW.GLFW_KEY_ESCAPE);
        // Escape from help returns to the same screen object, with the query text and the filtered
        // list intact.
        assertSame(s, mc.f_91080_);
        assertEquals("shadow", child(EditBox.class).m_94155_());
        assertEquals("Entity shadows", name(first()));

        // Menu scale auto: the game's scale 2 leaves 427x240 units, so pages come from the category picker.
        Initializer.CONFIG.menuScale = 0;
        mc.m_5741_();
        assertEquals(2.0, mc.m_91268_().m_85449_());
        // The category button is the top-most, left-most button: smallest Y, then smallest X.
        VButtonWidget category = mc.f_91080_.m_6702_().stream().filter(c -> c instanceof VButtonWidget)
                .map(c -> (VButtonWidget) c).min(Comparator.comparingInt(VButtonWidget::getY).thenComparingInt(VButtonWidget::getX)).orElseThrow();
        click(category);
        assertInstanceOf(OptionCategoryScreen.class, mc.f_91080_);
        key(GLFW.GLFW_KEY_DOWN);
        key(GLFW.GLFW_KEY_ENTER);
        assertSame(s, mc.f_91080_);
        // Page 1 was current, so Down then Enter picks page 2, whose first row, as listed above,
        // is Horizon.
        assertEquals("Horizon", name(first()));

        // A 300x200 window: only the message and a way back, which restores the game's scale.
        Initializer.CONFIG.menuScale = 1;
        resize(300, 200);
        // At 300x200 with menu scale 1 there is no room for the layout, so the screen keeps a
        // single child.
        assertEquals(1, s.m_6702_().size());
        key(GLFW.GLFW_KEY_ESCAPE);
        assertInstanceOf(TitleScreen.class, mc.f_91080_);
        resize(854, 480);
        // Back at full size the scale is 2 again, the game's own value rather than the menu scale.
        assertEquals(2.0, mc.m_91268_().m_85449_());
    }

    public static void applyAndDone() throws Exception {
        // In a world Smart holds the render distance: the tuner has set its own value for now.
        mc.m_231466_().m_233157_("settings", new LevelSettings("settings", GameType.CREATIVE, false, Difficulty.PEACEFUL,
                        true, new GameRules(), WorldDataConfiguration.f_244649_), new WorldOptions(1L, false, false),
                regs -> regs.m_175515_(Registries.f_256729_).m_246971_(WorldPresets.f_226437_).m_203334_().m_247748_());
        // One end-of-tick client event lets the tuner apply its render distance.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        assertEquals(Smart.renderDistance(), mc.f_91066_.m_231984_().m_231551_());
        // The tuner's value differs from the 3 in options.txt, so the check above is not met by
        // the file alone.
        assertNotEquals(3, Smart.renderDistance());

        VOptionScreen s = open();
        tabTo(VOptionList.class);
        key(GLFW.GLFW_KEY_DOWN);
        key(GLFW.GLFW_KEY_DOWN);
        key(GLFW.GLFW_KEY_RIGHT);
        Option<?> brightness = child(VOptionList.class).getSelectedWidget().getOption();
        // Two Downs reach brightness and one Right raises it one step, from 50 to 55.
        assertEquals(55, brightness.getNewValue());
        click(footer().get(0)); // Undo
        // Undo drops the pending edit, and brightness is back to 50.
        assertEquals(50, brightness.getNewValue());

        tabTo(VOptionList.class);
        key(GLFW.GLFW_KEY_DOWN);
        key(GLFW.GLFW_KEY_DOWN);
        // The same edit again, this time kept for Apply.
        key(GLFW.GLFW_KEY_RIGHT);
        s.selectPage(4);
        tabTo(VOptionList.class);
        for (int i = 0; i < 5; i++) key(GLFW.GLFW_KEY_DOWN);
        // On page 4, five Downs from the row the Tab lands on reach the uploads toggle; Enter
        // switches it off.
        assertEquals("Paced chunk uploads", name(child(VOptionList.class).getSelectedWidget()));
        key(GLFW.GLFW_KEY_ENTER);
        click(footer().get(1)); // Apply
        String options = Files.readString(run.resolve("options.txt"));
        // The brightness edit is saved, while the Smart-held render distance is written as the
        // player's 3, not the tuner's value.
        assertTrue(options.contains("gamma:0.55") && options.contains("renderDistance:3\n"), options);
        String config = Files.readString(run.resolve("config/refine_settings.json"));
        assertTrue(config.replaceAll("\\s", "").contains("\"uploadPace\":false"), config);
        // Apply also writes uploadPace false to the config and switches the pacer off right away.
        assertFalse(ReFinePace.enabled);

        // options.txt on a full disk: Done stays, nothing else is written, Apply stays ready for a retry.
        Path file = run.resolve("options.txt");
        Files.delete(file);
        // On Linux /dev/full fails every write with no space left, so saving options.txt through
        // this link fails.
        Files.createSymbolicLink(file, Path.of("/dev/full"));
        click(footer().get(2));
        // The failed save keeps Done on the screen.
        assertSame(s, mc.f_91080_);
        assertEquals(config, Files.readString(run.resolve("config/refine_settings.json")));
        // The config file is unchanged and Apply stays active for a retry.
        assertTrue(footer().get(1).active);
        Files.delete(file);
        click(footer().get(2));
        // With the link gone, Done writes a fresh options.txt and closes the screen.
        assertNull(mc.f_91080_);
        assertTrue(Files.readString(file).contains("gamma:0.55"));
    }

    public static void changeOptions() throws Exception {
        VOptionScreen s = open();
        s.selectPage(4);
        tabTo(VOptionList.class);
        OptionWidget<?> row = child(VOptionList.class).getSelectedWidget();
        RangeOption scale = (RangeOption) row.getOption();
        // The first row of page 4 is render scale, with 80 taken from the seeded config.
        assertEquals(80, scale.getNewValue());
        key(GLFW.GLFW_KEY_RIGHT);
        // One Right raises it a step, 80 to 85, shown as a percentage.
        assertEquals("85%", row.getDisplayedValue().getString());
        // A click near the right end of the slider, then Enter past the top goes to Smart.
        s.m_6375_(row.getX() + row.getWidth() - 8, row.getY() + 2, 0);
        s.m_6348_(row.getX() + row.getWidth() - 8, row.getY() + 2, 0);
        // A click 8 pixels from the slider's right end lands on the top value, 100.
        assertEquals(100, scale.getNewValue());
        key(GLFW.GLFW_KEY_ENTER);
        assertTrue(scale.isSmart());
        // Enter at the top value moves past it to Smart, and the row shows that.
        assertEquals("Smart", row.getDisplayedValue().getString());
        key(GLFW.GLFW_KEY_DOWN);
        key(GLFW.GLFW_KEY_ENTER);
        // The next row is a toggle, and Enter turns it On.
        assertEquals("On", child(VOptionList.class).getSelectedWidget().getDisplayedValue().getString());

        // Presets on the graphics page: Right from Custom chooses Low, an edit makes it Custom again.
        s.selectPage(1);
        tabTo(VOptionList.class);
        key(GLFW.GLFW_KEY_RIGHT);
        // The preset row is first on page 1; Right from Custom chooses Low.
        assertEquals(Presets.LOW, Options.preset.current());
        key(GLFW.GLFW_KEY_DOWN);
        OptionWidget<?> distance = child(VOptionList.class).getSelectedWidget();
        // Low sets render distance to 8 chunks.
        assertEquals("8 chunks", distance.getDisplayedValue().getString());
        key(GLFW.GLFW_KEY_RIGHT);
        // Editing a value the preset set makes the preset read Custom again.
        assertEquals("Custom", Options.preset.getDisplayedValue().getString());
        // Left from Custom chooses Smart: every option with a Smart mode goes to Smart, stored under its Smart key.
        key(GLFW.GLFW_KEY_UP);
        key(GLFW.GLFW_KEY_LEFT);
        // Up returns to the preset row, where Left from Custom chooses Smart.
        assertEquals(Presets.SMART, Options.preset.current());
        click(footer().get(1));
        Set<String> keys = new HashSet<>();
        for (Field f : Smart.class.getFields()) if (f.getType() == String.class) keys.add((String) f.get(null));
        // Each public String constant on Smart is a Smart key; after Apply, the config's smart
        // list is exactly that set.
        assertEquals(keys, Set.copyOf(Initializer.CONFIG.smart));
        // The file on disk carries the change too, checked here by one key.
        assertTrue(Files.readString(run.resolve("config/refine_settings.json")).contains("\"frameGeneration\""));
    }
}
