package dev.refine.refine.lod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Interning of {@link BlockState}s to small integer ids.
 *
 * <p>Persistence is a plain text file with one serialized state per line; id 0 is reserved for
 * "no block" and is not written. Names that no longer resolve to a block load as stone.
 */
final class LodPalette {

    /** Largest id handed out; index 0 stays free for "no block". */
    static final int MAX = 65535;

    private final Path file;
    private final ArrayList<BlockState> states = new ArrayList<>();
    /**
     * Keys are compared by reference, not equals(), so each distinct state object gets its own id.
     */
    private final IdentityHashMap<BlockState, Integer> ids = new IdentityHashMap<>();
    private int saved;

    LodPalette(Path file) {
        this.file = file;
        // The placeholder keeps list index equal to id, so state(i) is a plain get(i).
        states.add(null); // id 0 = nothing
        if (file != null) load();
    }

    /** Id for a state, interning it on first sight; 0 for null, air, or once the palette is full. */
    synchronized int id(BlockState state) {
        if (state == null || state.m_60795_()) return 0;
        Integer id = ids.get(state);
        if (id != null) return id;
        // Size above MAX means ids 1..65535 are all taken; new states then map to 0 so every id
        // fits the 16-bit fields of LodSample.
        if (states.size() > MAX) return 0;
        int i = states.size();
        states.add(state);
        ids.put(state, i);
        return i;
    }

    /** State for an id, or null for 0 and for ids this palette has never produced. */
    synchronized BlockState state(int id) {
        return id > 0 && id < states.size() ? states.get(id) : null;
    }

    synchronized int size() {
        return states.size();
    }

    /** Rewrites the whole file when ids were interned since the last save. */
    void save() {
        List<String> lines;
        synchronized (this) {
            // The list only grows, so an unchanged size means nothing was interned since the last
            // write.
            if (file == null || states.size() == saved) return;
            lines = new ArrayList<>(states.size() - 1);
            for (int i = 1; i < states.size(); i++) lines.add(serialize(states.get(i)));
            // The cursor moves before the write so the lock is not held during file I/O; a failed
            // write resets it to 0, forcing a full rewrite next time.
            saved = states.size();
        }
        try {
            Files.createDirectories(file.getParent());
            // Writing to a sibling temp file first leaves the previous palette intact if the write
            // fails.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.write(tmp, lines, StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Fallback for file systems that cannot replace atomically.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // Undo the prematurely advanced cursor so the next save retries.
            synchronized (this) { saved = 0; }
        }
    }

    private void load() {
        if (!Files.isRegularFile(file)) return;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                BlockState state = parse(line.trim());
                int i = states.size();
                states.add(state);
                // Two lines may parse to the same state, e.g. two vanished blocks that both load
                // as stone; the first id stays the lookup result, while both ids still resolve
                // through state().
                ids.putIfAbsent(state, i);
            }
            // Everything just loaded counts as already saved.
            saved = states.size();
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("ReFine LOD: palette " + file + " unreadable", e);
        }
    }

    static String serialize(BlockState state) {
        // Output shape is name[prop=value,prop=value], with no brackets when the block has no
        // properties.
        StringBuilder b = new StringBuilder(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString());
        if (!state.m_61148_().isEmpty()) {
            b.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : state.m_61148_().entrySet()) {
                if (!first) b.append(',');
                first = false;
                b.append(e.getKey().m_61708_()).append('=').append(name(e.getKey(), e.getValue()));
            }
            b.append(']');
        }
        return b.toString();
    }

    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.m_6940_((T) value);
    }

    /** @return the parsed state, or stone when the block no longer exists. */
    static BlockState parse(String text) {
        int open = text.indexOf('[');
        String name = open < 0 ? text : text.substring(0, open);
        ResourceLocation key = ResourceLocation.m_135820_(name);
        Block block = key == null || !BuiltInRegistries.f_256975_.m_7804_(key)
                ? null : BuiltInRegistries.f_256975_.m_7745_(key);
        if (block == null) return Blocks.f_50069_.m_49966_();
        BlockState state = block.m_49966_();
        // A property part without a closing bracket is ignored and the default state is used.
        if (open < 0 || !text.endsWith("]")) return state;
        for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
            int eq = pair.indexOf('=');
            // Pairs with no '=' or an empty name are skipped; unknown properties and unparsable
            // values keep the current value.
            if (eq <= 0) continue;
            Property<?> property = block.m_49965_().m_61081_(pair.substring(0, eq));
            if (property == null) continue;
            state = with(state, property, pair.substring(eq + 1));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return property.m_6215_(value).map(v -> state.m_61124_(property, v)).orElse(state);
    }
}
