package dev.refine.refine.lod;

import dev.refine.render.chunk.buffer.UploadManager;
import dev.refine.vulkan.memory.MemoryTypes;
import dev.refine.vulkan.memory.VertexBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * GPU vertex memory of one session: device-local buffers ("pages"), each owned by one group,
 * carved into {@link Slice}s of whole vertices.
 *
 * <p>Every page keeps a free list of vertex ranges, merged with their neighbours on release. A freed
 * slice is only returned to its page after {@link #RETIRE_FRAMES} frames, once the frames that may
 * still draw from it are over; a page left without slices then gives its buffer back.
 */
final class LodArena {
    /** Vertices per regular page: 131072 vertices, 3.5 MiB. Larger meshes get a page of their own. */
    static final int PAGE_VERTICES = 1 << 17;
    /** Frames a freed slice stays reserved before its range can be reused. */
    static final int RETIRE_FRAMES = 4;

    /** A vertex buffer owned by one group. */
    static final class Page {
        final int group;
        final VertexBuffer buffer;
        /** Capacity in vertices. */
        final int capacity;
        /** Free vertex ranges: first vertex to count, never adjacent (merged on release). */
        private final TreeMap<Integer, Integer> free = new TreeMap<>();
        private int used;
        /** Draw scratch of the session: this page's command range in the current pass. */
        int cmdFirst, cmdCount;

        Page(int group, int capacity) {
            this.group = group;
            this.capacity = capacity;
            // Size in bytes is vertices times VERTEX_SIZE. A regular page is 131072 x 28 = 3670016
            // bytes.
            this.buffer = new VertexBuffer(capacity * LodMesher.VERTEX_SIZE, MemoryTypes.GPU_MEM);
            // A new page is one free range covering all of it.
            free.put(0, capacity);
        }

        /** First fit; the vertex index of the range, or -1 when no free range is large enough. */
        private int allocate(int count) {
            // TreeMap order: the lowest fitting range wins, which keeps pages filled from the
            // front.
            for (Map.Entry<Integer, Integer> e : free.entrySet()) {
                int first = e.getKey(), length = e.getValue();
                if (length < count) continue;
                // The map changes only right before returning, so the iterator is never used after
                // a change.
                free.remove(first);
                // The remainder stays free from first + count. For example, taking 100 from [0,
                // 131072) leaves [100, 131072).
                if (length > count) free.put(first + count, length - count);
                used += count;
                return first;
            }
            return -1;
        }

        /**
         * Precondition: the range was handed out by allocate and not released since. used and the
         * free list rely on it.
         */
        private void release(int first, int count) {
            used -= count;
            int end = first + count;
            // Merge with the free range right after and the one right before.
            Integer next = free.get(end);
            if (next != null) {
                free.remove(end);
                count += next;
            }
            // floorEntry(first) is the last free range starting at or below first. It is adjacent
            // only if it ends exactly at first. For example, free [0, 50) and [80, 100), releasing
            // [50, 80) leaves one range [0, 100).
            Map.Entry<Integer, Integer> prev = free.floorEntry(first);
            if (prev != null && prev.getKey() + prev.getValue() == first) {
                first = prev.getKey();
                count += prev.getValue();
            }
            free.put(first, count);
        }
    }

    /** A range of whole vertices in a page. */
    static final class Slice {
        final Page page;
        /** First vertex of the slice in the page's buffer. */
        final int first;
        final int count;
        /** Frame the slice was freed in; reserved until {@link #RETIRE_FRAMES} later. */
        private long freedFrame;

        Slice(Page page, int first, int count) {
            this.page = page;
            this.first = first;
            this.count = count;
        }
    }

    private final ArrayList<Page> pages = new ArrayList<>();
    private final ArrayList<Slice> retiring = new ArrayList<>();
    private long bytes;

    /**
     * Places the {@code count} vertices of {@code data} (28 bytes each) in a page of
     * {@code group} and stages their upload; the renderer sends staged uploads on its next submit.
     */
    Slice upload(int group, ByteBuffer data, int count) {
        Slice slice = allocate(group, count);
        // Offset and size in bytes are long, since vertex index times 28 can pass the int range.
        UploadManager.INSTANCE.recordUpload(slice.page.buffer, (long) slice.first * LodMesher.VERTEX_SIZE,
                (long) count * LodMesher.VERTEX_SIZE, data);
        return slice;
    }

    private Slice allocate(int group, int count) {
        for (Page p : pages) {
            // Pages are never shared between groups.
            if (p.group != group) continue;
            int first = p.allocate(count);
            if (first >= 0) return new Slice(p, first, count);
        }
        // No page of the group has room, so a new page is made. It is larger than PAGE_VERTICES
        // only when the mesh alone is. allocate on it cannot fail, because its single free range
        // holds at least count.
        Page p = new Page(group, Math.max(PAGE_VERTICES, count));
        pages.add(p);
        bytes += (long) p.capacity * LodMesher.VERTEX_SIZE;
        return new Slice(p, p.allocate(count), count);
    }

    /** Hands a slice back; its range is reused once {@code frame} is {@link #RETIRE_FRAMES} frames old. */
    void free(Slice slice, long frame) {
        // The range stays counted in used until collect, so its page cannot be freed meanwhile.
        slice.freedFrame = frame;
        retiring.add(slice);
    }

    /** Releases the slices freed at least {@link #RETIRE_FRAMES} frames before {@code frame}. */
    void collect(long frame) {
        boolean released = false;
        for (Iterator<Slice> it = retiring.iterator(); it.hasNext(); ) {
            Slice s = it.next();
            // For example, a slice freed at frame 10 is released at frame 14 or later.
            if (frame - s.freedFrame < RETIRE_FRAMES) continue;
            s.page.release(s.first, s.count);
            it.remove();
            released = true;
        }
        // A page only becomes empty through a release, so without one the page scan is skipped.
        if (!released) return;
        for (Iterator<Page> it = pages.iterator(); it.hasNext(); ) {
            Page p = it.next();
            // An empty page gives its buffer back at once. The group's next mesh then gets a new
            // page.
            if (p.used > 0) continue;
            p.buffer.freeBuffer();
            bytes -= (long) p.capacity * LodMesher.VERTEX_SIZE;
            it.remove();
        }
    }

    /** Bytes of GPU memory held by the pages. */
    long bytes() {
        return bytes;
    }

    /** Gives every buffer back; slices handed out before are invalid afterwards. */
    void destroy() {
        // Slices still retiring go with their pages. Their ranges are not released one by one.
        for (Page p : pages) p.buffer.freeBuffer();
        pages.clear();
        retiring.clear();
        bytes = 0;
    }
}
