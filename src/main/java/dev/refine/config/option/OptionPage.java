package dev.refine.config.option;

import dev.refine.config.gui.OptionBlock;
import dev.refine.config.gui.VOptionList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named page of option blocks and the list that shows them.
 */
public class OptionPage {
    public final String name;
    private final OptionBlock[] blocks;
    private VOptionList optionList;

    public OptionPage(String name, OptionBlock[] blocks) {
        this.name = name;
        this.blocks = blocks;
    }

    /** Builds the list at the given bounds; the screen's search field sets its filter. */
    public void createList(int x, int y, int width, int height, int itemHeight) {
        // Replaces any earlier list. getOptionList returns null until this has run.
        optionList = new VOptionList(x, y, width, height, itemHeight, blocks);
    }

    public VOptionList getOptionList() {
        return optionList;
    }

    /** Every option of every block, in page order. */
    public List<Option<?>> options() {
        // Built anew on every call, so changes to the returned list do not reach the page.
        List<Option<?>> options = new ArrayList<>();
        for (OptionBlock block : blocks) {
            Collections.addAll(options, block.options());
        }
        return options;
    }

    public int changedCount() {
        int count = 0;
        for (Option<?> option : options()) {
            if (option.isChanged()) count++;
        }
        return count;
    }

    public void applyOptionChanges() {
        // Applied in page order. Each option's apply actions run before the next option is
        // applied.
        for (Option<?> option : options()) {
            option.apply();
        }
    }

    public void revert() {
        for (Option<?> option : options()) {
            option.undo();
        }
    }
}
