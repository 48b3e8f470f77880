/*
 * Settings screen that shows option pages loaded from Options and lets the user filter, inspect,
 * undo and apply changes; when SettingsLayout rejects the window size it shows only a message and
 * a back button. m_7856_ loads the pages once, creates one list per page from the SettingsLayout
 * geometry and calls buildPage, which recreates every button, the search box and the tab order for
 * the current page. selectPage rebuilds through buildPage, and m_232761_ carries focus, search
 * cursor and inspected option across its superclass call by name. Input handlers record whether
 * the last input came from the keyboard or the mouse, which decides the visible focus ring and
 * whether the info panel follows the list selection or the hovered row. applyOptions commits every
 * page, saves the game options and the ReFine config, and keeps any failure in saveFailed, which
 * the footer status and the apply button show on each frame.
 */
package dev.refine.config.gui;

import dev.refine.Initializer;
import dev.refine.config.OptionsSaveStatus;
import dev.refine.config.gui.widget.OptionWidget;
import dev.refine.config.gui.widget.VAbstractWidget;
import dev.refine.config.gui.widget.VButtonWidget;
import dev.refine.config.option.Option;
import dev.refine.config.option.OptionPage;
import dev.refine.config.option.Options;
import dev.refine.refine.ui.Theme;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntPredicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/**
 * ReFine's settings screen: page sidebar (or a category picker in compact layouts), search field,
 * option list, info panel and an undo/apply/done footer.
 */
public class VOptionScreen extends Screen {
    /**
     * renderStatus draws the status as a small chip instead of a text line when the status area is
     * narrower than this.
     */
    public static final int MIN_STATUS_WIDTH = 78;
    /**
     * Width held back from the footer buttons in compact layouts so the status chip left of them
     * still has space.
     */
    public static final int STATUS_CHIP_RESERVE = 32;

    /**
     * Result of footer(): the shared width of the three footer buttons, the x of the first one,
     * and where and how wide the status text may be drawn.
     */
    public record Footer(int buttonWidth, int buttonsX, int statusX, int statusWidth) {
        public boolean chip() {
            return statusWidth < MIN_STATUS_WIDTH;
        }
    }

    /**
     * Screen handed back when leaving through m_7379_ or a successful Done, and passed on to a
     * fresh screen after the benchmark.
     */
    private final Screen parent;
    /**
     * Filled once by addPages and reused across rebuilds, so pending edits on a page survive
     * window resizes and page switches.
     */
    private final List<OptionPage> pages = new ArrayList<>();
    /**
     * Every button made through button(); rendered each frame and searched for the first tooltip
     * to show.
     */
    private final List<VButtonWidget> buttons = new ArrayList<>();
    private final List<VButtonWidget> pageButtons = new ArrayList<>();
    /**
     * Order used by Tab/Shift+Tab; buildPage fills it again at its end in a fixed order, whatever
     * order the widgets were created in.
     */
    private final List<GuiEventListener> tabOrder = new ArrayList<>();
    /**
     * One saved search text per page, indexed by current, so switching pages restores that page's
     * filter; addPages adds six pages, matching the array length.
     */
    private final String[] queries = new String[6];

    /**
     * Index into pages; page() only clamps it from below, addPages clamps it to the last page.
     */
    private int current;
    /**
     * Null while the window is too small for SettingsLayout; most handlers test it first because
     * search, the lists and the footer buttons exist only when it is set.
     */
    private SettingsLayout layout;
    private EditBox search;
    private VButtonWidget apply;
    private VButtonWidget revert;
    private VButtonWidget help;
    private VButtonWidget done;
    private VButtonWidget category;
    private VButtonWidget bench;
    /**
     * Preset index to choose once pages exist; -1 means none is pending.
     */
    private int pendingPreset = -1;
    /**
     * Widget whose option the info panel and the help screen describe; null shows the general
     * hint.
     */
    private OptionWidget<?> inspected;
    /**
     * Set for the duration of applyOptions so a second call (from Apply and Done in quick
     * succession) returns false at once and the buttons show as disabled.
     */
    private boolean applying;
    /**
     * Stays true after a failed save until a later save succeeds, keeping Apply enabled and the
     * status red even with no pending changes.
     */
    private boolean saveFailed;
    /**
     * True after a key press, false once the mouse actually moves or clicks; drives the focus ring
     * and keyboard-driven inspection.
     */
    private boolean keyboardInput;
    /**
     * -1 until the first mouse event, so rememberMouse sees any real position as movement.
     */
    private double mouseX = -1.0;
    private double mouseY = -1.0;
    // Status area geometry, set in buildPage.
    private int statusWidth;
    private int statusX;
    // Cross-fade of the info panel when the inspected option changes.
    private final Theme.Smooth infoFade = new Theme.Smooth(1f, 90f);
    private Option<?> fadedOption;

    public VOptionScreen(Component title, Screen parent) {
        super(title);
        this.parent = parent;
        // Every page starts with an empty query, so restoring queries[current] into the search box
        // never passes null.
        Arrays.fill(queries, "");
    }

    /**
     * Opens a specific page. The page index is kept when the screen is reinitialized and clamped
     * once the pages are loaded.
     */
    public VOptionScreen page(int index) {
        // Negative indexes become 0 here; indexes past the last page are clamped in addPages once
        // the page count is known.
        current = Math.max(0, index);
        return this;
    }

    /**
     * Chooses a preset once the pages are loaded and opens the graphics page.
     */
    public VOptionScreen choosePreset(int preset) {
        pendingPreset = preset;
        current = 1; // graphics page holds the presets group
        return this;
    }

    /**
     * Rewrites the blocks in place, pairing each block with the translated name of the group key
     * at the same position; extra blocks keep their names and extra keys are ignored. The page
     * title comes from the refine.options.pages key.
     */
    private void page(String key, OptionBlock[] blocks, String... groups) {
        for (int i = 0; i < blocks.length && i < groups.length; i++) {
            blocks[i] = new OptionBlock(Component.m_237115_("refine.options.group." + groups[i]).getString(), blocks[i].options());
        }
        pages.add(new OptionPage(Component.m_237115_("refine.options.pages." + key).getString(), blocks));
    }

    private void addPages() {
        // Pages are built once per screen instance, so later calls from m_7856_ keep the existing
        // pages and their pending changes.
        if (!pages.isEmpty()) {
            return;
        }
        page("video", Options.getVideoOpts(), "display", "interface", "camera");
        page("graphics", Options.getGraphicsOpts(), "presets", "distance", "world", "detail");
        page("horizon", Options.getHorizonOpts(), "horizon");
        page("optimizations", Options.getOptimizationOpts(), "visibility");
        page("refine", Options.getReFineOpts(), "image", "loading", "system");
        page("other", Options.getOtherOpts(), "device");
        // The preset gets a supplier over every option on every page, gathered when the supplier
        // is called rather than now.
        Options.preset.bind(() -> pages.stream().flatMap(p -> p.options().stream()).toList());
        // For example page(9) with six pages leaves current at 5.
        current = Math.min(current, pages.size() - 1);
        // The preset is chosen only after bind above, so choosing it can reach the options of
        // every page.
        if (pendingPreset >= 0) {
            Options.preset.choose(pendingPreset);
            pendingPreset = -1;
        }
    }

    void openBenchmark() {
        list().m_6348_(0, 0, 0); // end any drag in the list before leaving
        int page = current;
        // With unsaved changes the user confirms first; the confirm action opens the benchmark,
        // and the page index is captured now so it is still correct when that action runs.
        if (changedCount() > 0) {
            f_96541_.m_91152_(new OptionConfirmScreen(
                    this,
                    Component.m_237115_("refine.options.bench.discard.title"),
                    Component.m_237110_("refine.options.bench.discard.message", changedCount()),
                    () -> f_96541_.m_91152_(benchmark(page))
            ));
        } else {
            f_96541_.m_91152_(benchmark(page));
        }
    }

    /** Leaving for the benchmark, return here on the page we left. */
    private BenchmarkScreen benchmark(int page) {
        // The screen built on return is a new instance with freshly loaded pages, so edits not
        // applied before leaving are not carried over.
        return new BenchmarkScreen(() -> new VOptionScreen(f_96539_, parent).page(page));
    }

    /**
     * Needs pages loaded and current in range, which holds whenever layout is non-null.
     */
    private VOptionList list() {
        return pages.get(current).getOptionList();
    }

    /**
     * Next usable index after {@code from}, forward or backwards, wrapping around; {@code -1} if
     * none is usable. {@code from} is the index of the current focus (or {@code -1} if unknown).
     */
    public static int nextTabIndex(int size, int from, boolean backwards, IntPredicate usable) {
        if (size <= 0) {
            return -1;
        }
        // Starting before the first index (or, going backwards, at 0 so the first step wraps to
        // size - 1) makes an unknown focus land on the first or last entry. Example: size 4, from
        // -1, forwards tests 0,1,2,3; backwards tests 3,2,1,0. A valid from is tested last, after
        // all other entries.
        int index = from >= 0 && from < size ? from : (backwards ? 0 : -1);
        for (int i = 0; i < size; i++) {
            index = Math.floorMod(index + (backwards ? -1 : 1), size);
            if (usable.test(index)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Footer geometry: three equal buttons right-aligned in the content area. The status sits in the
     * sidebar, or in compact layouts left of the buttons after the optional benchmark button.
     */
    public static Footer footer(SettingsLayout layout, int textWidth, boolean footerBenchmark) {
        // Reserves room for the benchmark icon button when it sits in the footer, as buildPage
        // passes !sidebarRoom.
        int lead = footerBenchmark ? SettingsLayout.BAR + 8 : 0; // benchmark button width + gap
        int reserve = layout.compact() ? STATUS_CHIP_RESERVE : 0; // keep the chip readable
        // Example: contentWidth 300, no benchmark, not compact gives room (300 - 12) / 3 = 96;
        // textWidth 40 gives buttonWidth max(56, min(96, 64)) = 64 and buttonsX = contentX + 300 -
        // 192 - 12 = contentX + 96.
        int room = (layout.contentWidth() - lead - reserve - 12) / 3;
        int buttonWidth = Math.max(56, Math.min(96, Math.min(textWidth + 24, room)));
        int buttonsX = layout.contentX() + layout.contentWidth() - buttonWidth * 3 - 12;
        int x = layout.compact() ? layout.contentX() + lead : layout.x() + 14;
        // Compact layouts put the status between the benchmark slot and the buttons with a 10 px
        // gap; others use the sidebar width less 14 px on each side. Negative results become 0,
        // which renderStatus treats as too narrow to draw.
        int width = layout.compact()
                ? buttonsX - 10 - x
                : layout.sidebar() - 28;
        return new Footer(buttonWidth, buttonsX, x, Math.max(0, width));
    }

    @Override
    protected void m_7856_() {
        // MenuScale.apply runs before the size is read, so the width and height used below reflect
        // it; m_7861_ undoes it.
        MenuScale.apply(f_96541_);
        f_96543_ = f_96541_.m_91268_().m_85445_();
        f_96544_ = f_96541_.m_91268_().m_85446_();
        // Too small for the full layout: drop every widget and reference the other handlers might
        // touch, and leave only a centered back button that calls m_7379_.
        if (!SettingsLayout.supported(f_96543_, f_96544_)) {
            layout = null;
            m_7522_(null);
            m_169413_();
            buttons.clear();
            pageButtons.clear();
            tabOrder.clear();
            search = null;
            category = null;
            // The back button is 120 px at most, at least 20, and otherwise 16 px narrower than
            // the window; a 100 px window gives 84.
            int bw = Math.max(20, Math.min(120, f_96543_ - 16));
            VButtonWidget back = button((f_96543_ - bw) / 2, Math.max(0, f_96544_ - 28), bw, 20, CommonComponents.f_130660_, b -> this.m_7379_());
            m_7522_(back);
            return;
        }
        addPages();
        layout = SettingsLayout.of(f_96543_, f_96544_);
        // Lists for every page are recreated from the new layout, not only the current one, so
        // selectPage can switch without touching geometry.
        for (int i = 0; i < pages.size(); i++) {
            OptionPage page = pages.get(i);
            page.createList(
                    layout.listX(),
                    layout.listY(),
                    layout.listWidth(),
                    layout.listHeight(),
                    layout.rowHeight()
            );
        }
        buildPage();
    }

    /**
     * buildPage makes new widget objects, so focus is kept as a name and the inspected option as
     * its Option, then matched against the new widgets after the superclass call.
     */
    @Override
    protected void m_232761_() {
        // Keep focus, search cursor and the inspected option across the rebuild.
        String focus = focusToken();
        int cursor = search == null ? 0 : search.m_94207_();
        Option<?> inspectedOption = inspected == null ? null : inspected.getOption();
        super.m_232761_();
        if (layout == null) {
            return;
        }
        GuiEventListener target = focusTarget(focus);
        if (target != null) {
            // A restored focus on a disabled button (e.g. Apply with nothing to apply) moves to
            // the search box instead.
            if (target instanceof VButtonWidget b && !b.active) {
                target = search;
            }
            m_7522_(target);
        }
        // Clamped because the restored text may be shorter than the old cursor position.
        search.m_94192_(Math.min(cursor, search.m_94155_().length()));
        inspected = list().findOption(inspectedOption);
    }

    /**
     * Maps the focused widget to a name focusTarget understands; any page button or the category
     * button becomes "page", which is restored as the current page's button, and anything else
     * yields "" so no focus is restored.
     */
    private String focusToken() {
        GuiEventListener focused = m_7222_();
        if (focused == null) {
            return "";
        }
        if (focused == search) return "search";
        // list() would fail before addPages has run, so the list test is skipped while pages is
        // empty.
        if (!pages.isEmpty() && focused == list()) return "list";
        if (focused == apply) return "apply";
        if (focused == revert) return "revert";
        if (focused == help) return "help";
        if (focused == done) return "done";
        if (focused == category || pageButtons.contains(focused)) return "page";
        return "";
    }

    private GuiEventListener focusTarget(String token) {
        return switch (token) {
            case "search" -> search;
            case "list" -> list();
            case "apply" -> apply;
            case "revert" -> revert;
            case "help" -> help;
            case "done" -> done;
            case "page" -> layout.compact() ? category : pageButtons.get(current);
            default -> null;
        };
    }

    /**
     * Called from the sidebar buttons and, while another screen is shown, possibly from elsewhere;
     * in that case only current changes and the next rebuild picks it up.
     */
    void selectPage(int index) {
        list().m_6348_(0, 0, 0); // don't carry a drag across the rebuild
        current = index;
        if (f_96541_.f_91080_ == this) { // only rebuild while this screen is shown
            buildPage();
            m_7522_(focusTarget("page"));
        }
    }

    /**
     * search is null in the small-window layout, hence the check.
     */
    public void m_86600_() {
        if (search != null) {
            search.m_94120_();
        }
    }

    @Override
    public void m_94757_(double mx, double my) {
        rememberMouse(mx, my);
        super.m_94757_(mx, my);
    }

    /**
     * keyboardInput is cleared only when the position changes; the render pass calls this every
     * frame with the same coordinates, so a still mouse does not hide the keyboard focus ring.
     */
    private void rememberMouse(double mx, double my) {
        if (mx != mouseX || my != mouseY) {
            keyboardInput = false;
        }
        mouseX = mx;
        mouseY = my;
    }

    /**
     * Keyboard selection wins when the list has focus after key input; otherwise the hovered
     * option is used. If neither applies, inspected keeps its previous value, so the panel does
     * not blank when the mouse leaves the list.
     */
    private void refreshInspection() {
        if (layout == null) return;
        if (keyboardInput && m_7222_() == list() && list().getSelectedWidget() != null) {
            inspected = list().getSelectedWidget();
        } else if (list().getHoveredWidget(mouseX, mouseY) instanceof OptionWidget<?> widget) {
            inspected = widget;
        }
    }

    /**
     * Registers the button for rendering, as a child for input and in the tab order.
     */
    private VButtonWidget button(int x, int y, int w, int h, Component text, Consumer<VButtonWidget> action) {
        VButtonWidget button = new VButtonWidget(x, y, w, h, text, action);
        buttons.add(button);
        m_7787_(button);
        tabOrder.add(button);
        return button;
    }

    /**
     * Rebuilds every widget for the current page; focus and inspection are reset here and
     * restored, if at all, by the caller.
     */
    private void buildPage() {
        m_169413_();
        buttons.clear();
        pageButtons.clear();
        tabOrder.clear();
        m_7522_(null);
        inspected = null;
        category = null;
        int bar = SettingsLayout.BAR;

        // Compact layouts replace the sidebar with one button naming the current page that opens
        // OptionCategoryScreen with all page names.
        if (layout.compact()) {
            category = button(layout.categoryX(), layout.headerY(), SettingsLayout.CATEGORY, bar,
                    Component.m_237110_("refine.options.category", pages.get(current).name), b -> {
                        // Ends any drag in the list before leaving for the category picker.
                        list().m_6348_(0, 0, 0);
                        f_96541_.m_91152_(new OptionCategoryScreen(
                                this,
                                pages.stream().map(p -> p.name).toList(),
                                current
                        ));
                    });
            category.setTooltip(Component.m_237115_("refine.options.category.tooltip")).setField(true);
        } else {
            for (int i = 0; i < pages.size(); i++) {
                int index = i;
                // Same value on each iteration; each page button sits one step below the previous
                // one, starting at the list top.
                int step = layout.sidebarStep(pages.size());
                VButtonWidget pageButton = button(layout.x() + 8, layout.listY() + i * step,
                        layout.sidebar() - 16, bar, Component.m_237113_(pages.get(i).name), b -> selectPage(index));
                pageButton.setNavigation(true);
                pageButton.setSelected(i == current);
                pageButtons.add(pageButton);
            }
        }
        // The benchmark button goes under the page buttons when the sidebar has room, otherwise it
        // becomes an icon button at the start of the footer.
        int navStep = layout.sidebarStep(pages.size());
        // Example: listY 40, six pages, step 24, bar 20 gives lastNavBottom 40 + 5 * 24 + 20 =
        // 180; the sidebar button fits if 180 + 6 + 20 <= footerY - 2, i.e. footerY >= 208.
        int lastNavBottom = layout.listY() + Math.max(0, pages.size() - 1) * navStep + bar;
        int benchY = Math.min(layout.footerY() - bar - 4, lastNavBottom + 6);
        boolean sidebarRoom = !layout.compact() && lastNavBottom + 6 + bar <= layout.footerY() - 2;
        statusX = layout.contentX();
        if (sidebarRoom) {
            bench = button(layout.x() + 8, benchY, layout.sidebar() - 16, bar,
                    Component.m_237115_("refine.bench.button"), b -> openBenchmark());
            bench.setNavigation(true);
        } else {
            // Square icon-only button at the footer's left edge; footer() is told about it so the
            // status starts after it.
            bench = button(layout.contentX(), layout.footerY(), bar, bar, Component.m_237119_(), b -> openBenchmark()).setField(true);
        }
        bench.setIcon(GuiRenderer::chart, 10).setTooltip(Component.m_237115_("refine.bench.button.tooltip"));

        // The box sits inside the field drawn by renderSearch, 18 px in to clear the magnifier and
        // 34 px narrower to leave room for the clear cross.
        search = new EditBox(
                f_96547_,
                layout.searchX() + 18,
                layout.headerY() + 6,
                layout.searchWidth() - 34,
                9,
                Component.m_237115_("refine.options.search")
        );
        search.m_94182_(false);
        search.m_94202_(Theme.TEXT);
        search.m_94199_(100);
        // Each edit stores the text for this page, filters this page's list and drops the
        // inspected option, since the filtered list may no longer show it.
        search.m_94151_(value -> {
            queries[current] = value;
            list().filter(value);
            inspected = null;
        });
        // Restores the text typed earlier on this page.
        search.m_94144_(queries[current]);
        m_7787_(search);
        tabOrder.add(search);

        help = button(layout.helpX(), layout.headerY(), bar, bar,
                Component.m_237113_("?"), b -> openHelp()).setField(true);
        help.setTooltip(Component.m_237115_("refine.options.help.button"));

        m_7787_(list());
        tabOrder.add(list());

        Component undoText = Component.m_237115_("refine.options.buttons.undo");
        Component applyText = Component.m_237115_("refine.options.buttons.apply");
        // All three footer buttons share one width, sized to the widest of the three labels.
        int textWidth = Math.max(f_96547_.m_92852_(undoText), Math.max(f_96547_.m_92852_(applyText), f_96547_.m_92852_(CommonComponents.f_130655_)));
        Footer footer = footer(layout, textWidth, !sidebarRoom);
        int bw = footer.buttonWidth();
        int bx = footer.buttonsX();
        statusX = footer.statusX();
        statusWidth = footer.statusWidth();
        // Undo reverts pending changes on every page, not just the visible one.
        revert = button(bx, layout.footerY(), bw, bar, undoText, b -> {
            for (OptionPage page : pages) {
                page.revert();
            }
            updateState();
        });
        apply = button(bx + bw + 6, layout.footerY(), bw, bar, applyText, b -> applyOptions());
        apply.setPrimary(true);
        revert.setTooltip(Component.m_237115_("refine.options.buttons.undo.tooltip"));
        apply.setTooltip(Component.m_237115_("refine.options.buttons.apply.tooltip"));
        // Done leaves only when saving succeeded; on failure the screen stays open with the
        // failure shown in the status.
        done = button(bx + (bw + 6) * 2, layout.footerY(), bw, bar, CommonComponents.f_130655_, b -> {
            if (applyOptions()) {
                f_96541_.m_91152_(parent);
            }
        });
        done.setTooltip(Component.m_237115_("refine.options.buttons.done.tooltip"));

        // Final tab order: page navigation, benchmark, search, list, Undo, Apply, Done, help.
        tabOrder.clear();
        if (layout.compact()) {
            if (category != null) tabOrder.add(category);
        } else {
            tabOrder.addAll(pageButtons);
        }
        if (bench != null) tabOrder.add(bench);
        tabOrder.add(search);
        tabOrder.add(list());
        tabOrder.add(revert);
        tabOrder.add(apply);
        tabOrder.add(done);
        tabOrder.add(help);
        updateState();
    }

    /**
     * Hit area of the 20 px tall search field as drawn by renderSearch, wider than the EditBox
     * itself.
     */
    private boolean overSearch(double mx, double my) {
        return layout != null
                && mx >= layout.searchX() && mx < layout.searchX() + layout.searchWidth()
                && my >= layout.headerY() && my < layout.headerY() + 20;
    }

    /**
     * The rightmost 16 px of the field act as the clear button, but only while there is text to
     * clear.
     */
    private boolean overClear(double mx, double my) {
        return overSearch(mx, my) && !search.m_94155_().isEmpty()
                && mx >= layout.searchX() + layout.searchWidth() - 16;
    }

    private int changedCount() {
        return pages.stream().mapToInt(OptionPage::changedCount).sum();
    }

    /**
     * Apply stays enabled after a failed save even with nothing pending so the save can be
     * retried; both buttons are disabled while a save runs.
     */
    private void updateState() {
        if (layout == null) return;
        boolean modified = changedCount() > 0;
        apply.active = (modified || saveFailed) && !applying;
        revert.active = modified && !applying;
        help.active = true;
    }

    /**
     * Order matters: each page commits its changes, deferred work runs, the game options are saved
     * and checked, and only then the ReFine config is written; any exception, including a failed
     * cast to OptionsSaveStatus, marks saveFailed, is logged and returns false.
     */
    private boolean applyOptions() {
        if (applying) {
            return false;
        }
        applying = true;
        try {
            // Iterates over a copy so the loop is unaffected if applying changes alters the pages
            // list.
            for (OptionPage page : List.copyOf(pages)) {
                page.applyOptionChanges();
            }
            Options.applyDeferred();
            f_96541_.f_91066_.m_92169_();
            if (!((OptionsSaveStatus) f_96541_.f_91066_).refine$lastSaveSucceeded()) {
                // A failed game-options save is raised as an exception so it goes through the same
                // failure path as any other error.
                throw new IOException("Minecraft options.txt could not be saved");
            }
            Initializer.CONFIG.writeChecked();
            saveFailed = false;
            return true;
        } catch (Exception e) {
            saveFailed = true;
            Initializer.LOGGER.error("ReFine settings could not be saved", e);
            return false;
        } finally {
            applying = false;
            updateState();
        }
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    /**
     * Undoes the MenuScale.apply done in m_7856_.
     */
    public void m_7861_() {
        MenuScale.restore(f_96541_);
    }

    /**
     * Refreshes inspection first so the help screen describes the row under the mouse or the
     * keyboard selection at this moment; with nothing inspected it shows the general help text.
     */
    private void openHelp() {
        if (layout == null) return;
        refreshInspection();
        list().m_6348_(0, 0, 0);
        m_7897_(false);
        if (inspected == null) {
            f_96541_.m_91152_(new OptionHelpScreen(
                    this,
                    Component.m_237115_("refine.options.help.title"),
                    null,
                    Component.m_237115_("refine.options.help.general")
            ));
        } else {
            // Options without a tooltip get the shared "no help" text instead of an empty body.
            Component text = inspected.getTooltip();
            if (text == null) {
                text = Component.m_237115_("refine.options.help.none");
            }
            f_96541_.m_91152_(new OptionHelpScreen(
                    this,
                    inspected.getName(),
                    Component.m_237110_("refine.options.help.value", inspected.getDisplayedValue()),
                    text
            ));
        }
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        rememberMouse(mx, my);
        keyboardInput = false;
        // The clear cross lies inside the search field, so it is tested before the general field
        // click.
        if (button == 0 && overClear(mx, my)) {
            search.m_94144_("");
            m_7522_(search);
            search.m_93692_(true);
            return true;
        }
        if (button == 0 && overSearch(mx, my)) {
            m_7522_(search);
            // Clicks on the field's padding are clamped into the EditBox bounds so they still
            // place the cursor; a click at searchX + 2 is handled as one on the box's left edge.
            search.m_6375_(Math.max(search.m_252754_(), Math.min(mx, search.m_252754_() + search.m_5711_() - 1)),
                    Math.max(search.m_252907_(), Math.min(my, search.m_252907_() + search.m_93694_() - 1)), button);
            m_7897_(true);
            return true;
        }
        // A copy, because a click handler may rebuild the widgets (selectPage) or replace the
        // screen; focus is only set if the clicked child still belongs to this screen.
        for (GuiEventListener child : List.copyOf(m_6702_())) {
            if (child.m_6375_(mx, my, button)) {
                if (m_6702_().contains(child)) {
                    m_7522_(child);
                }
                if (button == 0) {
                    // Drag state is only kept while this screen is still the one shown after the
                    // click.
                    m_7897_(f_96541_.f_91080_ == this);
                }
                refreshInspection();
                updateState();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        if (layout == null) {
            m_7897_(false);
            return super.m_6348_(mx, my, button);
        }
        // The release always goes to the list first, even outside it, so a drag that started there
        // ends.
        final boolean handled = list().m_6348_(mx, my, button);
        m_7897_(false);
        updateState();
        return handled || super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double amount) {
        // Only the option list scrolls; nothing happens in the small-window layout.
        return layout != null && list().m_6050_(mx, my, amount);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (layout == null) {
            return super.m_7933_(key, scan, modifiers);
        }
        // F1 is handled before keyboardInput is set, so opening help from the keyboard does not
        // switch inspection to the list selection.
        if (key == GLFW.GLFW_KEY_F1) {
            openHelp();
            return true;
        }
        keyboardInput = true;
        if (m_96637_() && key == GLFW.GLFW_KEY_F) {
            m_7522_(search);
            search.m_93692_(true);
            return true;
        }
        // Escape in a focused, non-empty search box clears the text instead of closing the screen.
        if (key == GLFW.GLFW_KEY_ESCAPE && search.m_93696_() && !search.m_94155_().isEmpty()) {
            search.m_94144_("");
            return true;
        }
        // Tab/Shift+Tab cycle through tabOrder, skipping disabled buttons.
        if (key == GLFW.GLFW_KEY_TAB) {
            final boolean backwards = m_96638_();
            // Disabled buttons are skipped; the list is accepted only when focusEdge agrees to
            // take focus from this direction.
            int index = nextTabIndex(tabOrder.size(), tabOrder.indexOf(m_7222_()), backwards, i -> {
                GuiEventListener target = tabOrder.get(i);
                if (target instanceof VButtonWidget b && !b.active) return false;
                return target != list() || list().focusEdge(backwards);
            });
            // With no usable target the key is still consumed so focus stays put.
            if (index < 0) {
                return true;
            }
            GuiEventListener target = tabOrder.get(index);
            m_7522_(target);
            target.m_93692_(true);
            return true;
        }
        // Other keys may change option values, so button states are refreshed after them.
        boolean handled = super.m_7933_(key, scan, modifiers);
        updateState();
        return handled;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float delta) {
        // GuiRenderer keeps the graphics context in static fields, so it is set at the start of
        // every frame before anything draws.
        GuiRenderer.guiGraphics = g;
        GuiRenderer.setPoseStack(g.m_280168_());
        VAbstractWidget.focusVisible = keyboardInput;
        GuiRenderer.backdrop(g, f_96541_, this, f_96543_, f_96544_);
        // Small window: wrap the message to the window width less 24 px with 11 px per line, then
        // draw the back button.
        if (layout == null) {
            g.m_280588_(8, 8, Math.max(8, f_96543_ - 8), Math.max(8, f_96544_ - 36));
            int yy = 12;
            for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237115_("refine.options.smallWindow"), Math.max(20, f_96543_ - 24))) {
                g.m_280649_(f_96547_, line, 12, yy, Theme.TEXT, false);
                yy += 11;
            }
            g.m_280618_();
            for (VButtonWidget b : buttons) {
                b.render(mx, my);
            }
            return;
        }
        int x = layout.x();
        int y = layout.y();
        int w = layout.width();
        int h = layout.height();
        GuiRenderer.panel(g, x, y, w, h);

        int textY = layout.headerY() + 6;
        if (!layout.compact()) {
            g.m_280509_(x + 1, y + 1, x + layout.sidebar(), y + h - 1, Theme.SIDEBAR);
            g.m_280509_(x + layout.sidebar(), y + 1, x + layout.sidebar() + 1, y + h - 1, Theme.LINE);
            g.m_280056_(f_96547_, "ReFine", x + 14, textY, Theme.ACCENT, false);
            // Space taken by the brand plus an 8 px gap; the version is fitted into what is left
            // of the sidebar.
            int brand = f_96547_.m_92895_("ReFine") + 8;
            g.m_280056_(f_96547_, OptionWidget.fit(
                    Initializer.getVersion(), layout.sidebar() - 28 - brand), x + 14 + brand, textY, Theme.TEXT_FAINT, false);
            g.m_280056_(f_96547_, OptionWidget.fit(pages.get(current).name, layout.searchX() - layout.contentX() - 12),
                    layout.contentX(), textY, Theme.TEXT, false);
        } else {
            // Compact layouts show the brand only when there is room left of the category button.
            if (layout.categoryX() > layout.contentX()) {
                g.m_280056_(f_96547_, "ReFine", layout.contentX(), textY, Theme.ACCENT, false);
            }
        }
        list().renderWidget(mx, my);
        // Inspection is updated every frame from the current mouse position, so hovering alone
        // changes the info panel.
        rememberMouse(mx, my);
        refreshInspection();
        renderSearch(g, mx, my, delta);
        updateState(); // keep button states in line with the current changes
        for (VButtonWidget b : buttons) {
            b.render(mx, my);
        }
        renderStatus(g, mx, my);
        // Layouts without room for the info panel report a width of 0.
        if (layout.infoWidth() > 0) {
            renderInfo(g);
        }
        // Drawn after everything else so it is on top; only the first button that wants a tooltip
        // gets one.
        for (VButtonWidget b : buttons) {
            if (b.showTooltip()) {
                GuiRenderer.tooltip(g, f_96547_, b.getTooltip(), mx, my, f_96543_, f_96544_);
                break;
            }
        }
    }

    /**
     * Draws the field around the EditBox: the border shows focus first, then hover; the
     * placeholder appears only when the box is empty and unfocused, the clear cross only when it
     * has text.
     */
    private void renderSearch(GuiGraphics g, int mx, int my, float delta) {
        int x = layout.searchX();
        int y = layout.headerY();
        int w = layout.searchWidth();
        int h = 20;
        g.m_280509_(x, y, x + w, y + h, Theme.FIELD);
        g.m_280637_(x, y, w, h, search.m_93696_() ? Theme.ACCENT_DIM : overSearch(mx, my) ? Theme.LINE_HOVER : Theme.LINE);
        GuiRenderer.magnifier(g, x + 6, y + 6, search.m_93696_() ? Theme.ACCENT : Theme.TEXT_FAINT);
        if (search.m_94155_().isEmpty()) {
            if (!search.m_93696_()) {
                g.m_280056_(f_96547_, OptionWidget.fit(Component.m_237115_("refine.options.search").getString(),
                        w - 26), x + 18, y + 6, Theme.TEXT_FAINT, false);
            }
        } else {
            // Drawn over the same 16 px area that overClear tests.
            GuiRenderer.cross(g, x + w - 11, y + 7, overClear(mx, my) ? Theme.TEXT : Theme.TEXT_FAINT);
        }
        search.m_88315_(g, mx, my, delta);
    }

    /**
     * Below 18 px nothing is drawn; save failure takes precedence over pending changes, which take
     * precedence over the saved message.
     */
    private void renderStatus(GuiGraphics g, int mx, int my) {
        if (statusWidth < 18) {
            return;
        }
        int count = changedCount();
        Component status = saveFailed
                ? Component.m_237115_("refine.options.saveFailed")
                : count > 0
                        ? Component.m_237110_("refine.options.pending", count)
                        : Component.m_237115_("refine.options.saved");
        int color = saveFailed ? Theme.BAD : count > 0 ? Theme.WARN : Theme.TEXT_FAINT;
        int x = statusX, y = layout.footerY() + 6;
        boolean chip = layout.compact() || statusWidth < MIN_STATUS_WIDTH;
        if (chip) {
            g.m_280509_(x, y + 1, x + 4, y + 5, color);
            // Chip text: "!" on failure, the pending count capped at "99+" (150 shows "99+"), or
            // nothing when all is saved, leaving just the coloured square.
            String number = saveFailed ? "!" : count > 0 ? count > 99 ? "99+" : Integer.toString(count) : "";
            if (!number.isEmpty()) {
                g.m_280056_(f_96547_, number, x + 5, y, color, false);
            }
        } else {
            // Only failure or pending changes get the square, and the text then starts 9 px to its
            // right, fitted to what remains of statusWidth.
            if (saveFailed || count > 0) {
                g.m_280509_(x, y + 1, x + 4, y + 5, color);
                x += 9;
            }
            g.m_280056_(f_96547_, OptionWidget.fit(status.getString(), statusWidth - (x - statusX)), x, y, color, false);
        }
        // The full message is always available as a tooltip over the 20 px tall status area, which
        // matters when only the chip is shown.
        if (mx >= statusX && mx < statusX + statusWidth
                && my >= layout.footerY() && my < layout.footerY() + 20) {
            GuiRenderer.tooltip(g, f_96547_, status, mx, my, f_96543_, f_96544_);
        }
    }

    /** Info panel for the inspected option, cross-fading when the inspected option changes. */
    private void renderInfo(GuiGraphics g) {
        // Compares Option identity, so switching to or from no option also restarts the fade.
        Option<?> inspectedOption = inspected == null ? null : inspected.getOption();
        if (inspectedOption != fadedOption) {
            fadedOption = inspectedOption;
            infoFade.snap(0.25f); // restart the fade from a quarter
            infoFade.set(1f);
        }
        float fade = infoFade.get();
        int x = layout.infoX();
        int y = layout.listY();
        int w = layout.infoWidth();
        int bottom = y + layout.listHeight();
        // Background alpha follows the fade: at the restart value 0.25 it is 0.45 + 0.55 * 0.25 =
        // 0.5875, reaching 1 as the fade completes.
        g.m_280509_(x, y, x + w, bottom, Theme.alpha(Theme.SIDEBAR, 0.45f + 0.55f * fade));
        g.m_280637_(x, y, w, bottom - y, Theme.LINE);

        int tx = x + 12, tw = w - 22, yy = y + 10;
        Component title = inspected == null ? Component.m_237115_("refine.options.info.title") : inspected.getName();
        Component text = inspected == null ? Component.m_237115_("refine.options.hint") : inspected.getTooltip();
        if (text == null) {
            text = Component.m_237115_("refine.options.help.none");
        }
        int titleColor = Theme.alpha(Theme.TEXT, fade);
        int dimColor = Theme.alpha(Theme.TEXT_DIM, fade);
        for (FormattedCharSequence line : f_96547_.m_92923_(title, tw)) {
            // The title stops 44 px above the panel bottom to leave room for the value,
            // description and keys row.
            if (yy > bottom - 44) break;
            g.m_280649_(f_96547_, line, tx, yy, titleColor, false);
            yy += 10;
        }
        if (inspected != null) {
            yy += 2;
            String value = Component.m_237110_("refine.options.info.value", inspected.getDisplayedValue()).getString();
            g.m_280056_(f_96547_, OptionWidget.fit(value, tw), tx, yy,
                    Theme.alpha(inspected.getOption().isChanged() ? Theme.WARN : Theme.ACCENT, fade), false);
            yy += 10;
        }
        yy += 8;
        // Description lines that fit above the keys row; "…" marks where the text is cut.
        List<FormattedCharSequence> lines = f_96547_.m_92923_(text, tw);
        int last = bottom - 30; // keys row sits below
        for (FormattedCharSequence line : lines) {
            // Example: bottom 300 gives last 270; a line at yy 260 still fits (270 is not above
            // 270), the next at 270 does not, so "…" goes at 268.
            if (yy + 10 > last) {
                g.m_280056_(f_96547_, "\u2026", tx, yy - 2, dimColor, false);
                break;
            }
            g.m_280649_(f_96547_, line, tx, yy, dimColor, false);
            yy += 10;
        }
        // The bottom row shows the key hint when nothing is inspected and the "more help" text
        // when an option is.
        g.m_280056_(f_96547_, OptionWidget.fit(Component.m_237115_(
                inspected == null ? "refine.options.info.keys" : "refine.options.help.more").getString(), tw),
                tx, bottom - 18, Theme.alpha(Theme.TEXT_FAINT, fade), false);
    }
}
