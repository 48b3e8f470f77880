/*
 * Keeps a square grid of per-chunk coverage flags around a moving origin and fills it lazily by
 * probing columns through a ColumnCheck, within a budget per call. Callers report changes through
 * changed or invalidate. update then aligns the grid and probes queued change events first, then
 * cells that scrolled into view, then a few idle cells in turn. Cell edits only set a dirty flag,
 * and fullyCovered, pack and version rebuild a 2D prefix-sum table and a bitmask when they need
 * them. lostVersion rises whenever coverage may have shrunk.
 */
package dev.refine.refine.lod;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;

import java.nio.ByteBuffer;
import java.util.Arrays;

final class LodCoverage {
	static final int BYTES = 4096;
	/**
	 * Largest side whose cells fit one bit each into BYTES: 4096 × 8 = 32768 bits, and the square
	 * root of that is 181.
	 */
	static final int MAX_SIZE = (int) Math.sqrt(BYTES * 8);
	static final int SWEEP = 8;
	/**
	 * When this system property is true, update spends the whole remaining budget on the idle
	 * sweep instead of at most SWEEP probes.
	 */
	private static final boolean LEGACY = Boolean.getBoolean("refine.dev.legacyCoverage");
	// Per-cell queue state: not queued, queued as a change event, queued as newly entered.
	private static final byte NONE = 0, EVENT = 1, ENTERED = 2;
	/**
	 * Row-major with index dz * size + dx; 1 means covered, and 0 means not covered or not yet
	 * probed.
	 */
	private byte[] cells = new byte[0];
	private byte[] spareCells = new byte[0];
	/**
	 * Holds (size + 1)² sums; row 0 and column 0 stay zero, so rectangle sums need no bounds
	 * checks.
	 */
	private int[] prefix = new int[0];
	private int size, x0, z0, cursor;
	private boolean derivedDirty;
	private long lostVersion;
	private boolean packPending = true;
	private final int[] packed = new int[BYTES / 4];
	/**
	 * A queue entry whose cell marker no longer matches that queue is stale and is skipped when
	 * dequeued, so the queues may hold leftovers.
	 */
	private byte[] queued = new byte[0];
	private final IntArrayFIFOQueue events = new IntArrayFIFOQueue();
	private final IntArrayFIFOQueue entered = new IntArrayFIFOQueue();

	/**
	 * Queues a recheck without clearing the cell, so the old value still counts until the probe
	 * runs.
	 */
	void changed(int x, int z) {
		int dx = x - x0, dz = z - z0;
		if (dx >= 0 && dz >= 0 && dx < size && dz < size) event(dz * size + dx);
	}

	/**
	 * EVENT overrides an ENTERED mark, which leaves the cell's entry in the entered queue stale,
	 * so the cell is probed once and with event priority.
	 */
	private void event(int i) {
		if (queued[i] != EVENT) {
			queued[i] = EVENT;
			events.enqueue(i);
		}
	}

	/**
	 * Only unqueued cells are marked, so a pending change event is never moved down to the
	 * lower-priority queue.
	 */
	private void enter(int i) {
		if (queued[i] == NONE) {
			queued[i] = ENTERED;
			entered.enqueue(i);
		}
	}

	/**
	 * Clears coverage at once, so fullyCovered stops reporting the cell before it is re-probed;
	 * lostVersion rises only if the cell was covered.
	 */
	void invalidate(int x, int z) {
		int dx = x - x0, dz = z - z0;
		if (dx < 0 || dz < 0 || dx >= size || dz >= size) return;
		int i = dz * size + dx;
		if (cells[i] != 0) {
			cells[i] = 0;
			derivedDirty = true;
			lostVersion++;
		}
		event(i);
	}

	void recheckAll() {
		for (int i = 0; i < cells.length; i++) event(i);
	}

	void invalidateAll() {
		Arrays.fill(cells, (byte) 0);
		for (int i = 0; i < cells.length; i++) event(i);
		derivedDirty = true;
		lostVersion++;
	}

	/**
	 * A new size discards all cells and queues and queues every cell as an event, while a
	 * same-size origin move keeps the overlapping cells through shift.
	 */
	void align(int size, int x0, int z0) {
		if (size <= 0 || size * size > BYTES * 8) throw new IllegalArgumentException("LOD coverage exceeds uniform capacity");
		if (this.size != size) {
			cells = new byte[size * size];
			spareCells = new byte[cells.length];
			prefix = new int[(size + 1) * (size + 1)];
			queued = new byte[cells.length];
			events.clear();
			entered.clear();
			this.size = size;
			this.x0 = x0;
			this.z0 = z0;
			cursor = 0;
			derivedDirty = true;
			lostVersion++;
			for (int i = 0; i < cells.length; i++) event(i);
		} else if (this.x0 != x0 || this.z0 != z0) shift(x0, z0);
	}

	/**
	 * Probes at most min(budget, cell count) cells; for example, budget 40 with 30 pending events
	 * probes those 30, then up to 10 entered cells, then sweeps with what remains.
	 */
	void update(int size, int x0, int z0, int budget, ColumnCheck covered) {
		align(size, x0, z0);
		int limit = Math.min(budget, cells.length), probes = 0;
		while (probes < limit && !events.isEmpty()) {
			int i = events.dequeueInt();
			if (queued[i] != EVENT) continue;
			probe(i, covered);
			probes++;
		}
		while (probes < limit && !entered.isEmpty()) {
			int i = entered.dequeueInt();
			if (queued[i] != ENTERED) continue;
			probe(i, covered);
			probes++;
		}
		// Spend a small part of the remaining budget re-probing idle cells round-robin.
		int sweep = LEGACY ? limit - probes : Math.min(SWEEP, limit - probes);
		while (sweep-- > 0) {
			if (queued[cursor] == NONE) probe(cursor, covered);
			cursor = (cursor + 1) % cells.length;
		}
	}

	/**
	 * New cell (x, z) takes old cell (x + dx, z + dz). Moving x0 from 10 to 12 gives dx = 2, so
	 * old column 2 becomes column 0, and the last two columns start at 0 and are queued as
	 * entered.
	 */
	private void shift(int x0, int z0) {
		byte[] moved = spareCells.length == cells.length ? spareCells : new byte[cells.length];
		int dx = x0 - this.x0, dz = z0 - this.z0;
		for (int z = 0; z < size; z++) for (int x = 0; x < size; x++) {
			int px = x + dx, pz = z + dz;
			moved[z * size + x] = px < 0 || pz < 0 || px >= size || pz >= size ? 0 : cells[pz * size + px];
		}
		// Pending entries are remapped by subtracting the shift, and entries that scroll off the
		// grid are dropped.
		int nEvents = drainInto(events, EVENT, drainedEvents), nEntered = drainInto(entered, ENTERED, drainedEntered);
		Arrays.fill(queued, NONE);
		for (int i = 0; i < nEvents; i++) {
			int previous = drainedEvents[i], x = previous % size - dx, z = previous / size - dz;
			if (x >= 0 && z >= 0 && x < size && z < size) event(z * size + x);
		}
		for (int i = 0; i < nEntered; i++) {
			int previous = drainedEntered[i], x = previous % size - dx, z = previous / size - dz;
			if (x >= 0 && z >= 0 && x < size && z < size) enter(z * size + x);
		}
		for (int z = 0; z < size; z++) for (int x = 0; x < size; x++) {
			int px = x + dx, pz = z + dz;
			if (px < 0 || pz < 0 || px >= size || pz >= size) enter(z * size + x);
		}
		// The old array becomes the spare, so moves at the same size alternate between two
		// buffers.
		spareCells = cells;
		cells = moved;
		this.x0 = x0;
		this.z0 = z0;
		derivedDirty = true;
		lostVersion++;
	}

	/**
	 * Grows the buffer by doubling (minimum 16) and stores it back in the matching field, so shift
	 * reads the full list.
	 */
	private int drainInto(IntArrayFIFOQueue queue, byte state, int[] buffer) {
		int n = 0;
		while (!queue.isEmpty()) {
			int i = queue.dequeueInt();
			if (queued[i] != state) continue;
			if (n == buffer.length) {
				buffer = Arrays.copyOf(buffer, Math.max(16, buffer.length * 2));
				if (state == EVENT) drainedEvents = buffer;
				else drainedEntered = buffer;
			}
			buffer[n++] = i;
		}
		return n;
	}

	private int[] drainedEvents = new int[0];
	private int[] drainedEntered = new int[0];
	private long version;

	/**
	 * Clearing the marker first makes any still-queued entry for this cell stale.
	 */
	private void probe(int i, ColumnCheck covered) {
		queued[i] = NONE;
		byte value = (byte) (covered.test(x0 + i % size, z0 + i / size) ? 1 : 0);
		if (cells[i] != value) {
			cells[i] = value;
			derivedDirty = true;
			if (value == 0) lostVersion++;
		}
	}

	int pending() {
		int n = 0;
		for (byte q : queued) if (q != NONE) n++;
		return n;
	}

	/**
	 * Cell i sets bit i & 31 of word i >> 5, so cell 37 is bit 5 of word 1.
	 */
	private void rebuild() {
		if (!derivedDirty) return;
		version++;
		packPending = true;
		Arrays.fill(packed, 0);
		int stride = size + 1;
		for (int z = 0; z < size; z++) {
			int row = 0;
			for (int x = 0; x < size; x++) {
				int i = z * size + x;
				row += cells[i];
				if (cells[i] != 0) packed[i >> 5] |= 1 << (i & 31);
				prefix[(z + 1) * stride + x + 1] = prefix[z * stride + x + 1] + row;
			}
		}
		derivedDirty = false;
	}

	/**
	 * Takes block coordinates with exclusive ends and shifts them right by 4 to get chunk cells,
	 * so blocks 0 to 32 map to cells 0 and 1. An empty range, an empty grid or a range leaving the
	 * grid gives false.
	 */
	boolean fullyCovered(int bx0, int bz0, int bx1, int bz1) {
		if (size == 0 || bx1 <= bx0 || bz1 <= bz0) return false;
		int x = (bx0 >> 4) - x0, z = (bz0 >> 4) - z0;
		int endX = ((bx1 - 1) >> 4) - x0 + 1, endZ = ((bz1 - 1) >> 4) - z0 + 1;
		if (x < 0 || z < 0 || endX > size || endZ > size) return false;
		rebuild();
		int stride = size + 1;
		// Count covered cells in the rectangle from the 2D prefix sums.
		int count = prefix[endZ * stride + endX] - prefix[z * stride + endX] - prefix[endZ * stride + x] + prefix[z * stride + x];
		// Inclusion–exclusion on the prefix table gives the covered count, which must equal the
		// rectangle's area.
		return count == (endX - x) * (endZ - z);
	}

	/**
	 * Writes at absolute offsets, so the buffer position stays where it was, and writes only once
	 * per rebuild.
	 */
	void pack(ByteBuffer target) {
		rebuild();
		if (!packPending) return;
		packPending = false;
		for (int word = 0; word < packed.length; word++) target.putInt(word * 4, packed[word]);
	}

	int usedBytes() {
		// Rounds the bit count up to 128-bit blocks of 16 bytes: size 10 gives 100 bits, one
		// block, 16 bytes.
		return ((size * size + 127) >> 7) << 4;
	}

	long version() {
		rebuild();
		return version;
	}

	long lostVersion() {
		return lostVersion;
	}

	int size() {
		return size;
	}

	int originX() {
		return x0;
	}

	int originZ() {
		return z0;
	}

	@FunctionalInterface
	interface ColumnCheck {
		boolean test(int x, int z);
	}

	/**
	 * Grid of per-chunk state bytes that shifts with its origin like the coverage grid; cells
	 * outside read as NONE, and writes there are ignored.
	 */
	static final class ChunkCache {
		private byte[] states = new byte[0], spare = new byte[0];
		private int size, x0, z0;

		void align(int size, int x0, int z0) {
			int cells = size <= 0 ? 0 : size * size;
			if (states.length != cells || this.size != size) {
				states = new byte[cells];
				spare = new byte[cells];
				this.size = size;
				this.x0 = x0;
				this.z0 = z0;
				return;
			}
			if (this.x0 == x0 && this.z0 == z0) return;
			int dx = x0 - this.x0, dz = z0 - this.z0;
			byte[] moved = spare.length == states.length ? spare : new byte[states.length];
			for (int z = 0; z < size; z++) for (int x = 0; x < size; x++) {
				int px = x + dx, pz = z + dz;
				moved[z * size + x] = px < 0 || pz < 0 || px >= size || pz >= size ? 0 : states[pz * size + px];
			}
			spare = states;
			states = moved;
			this.x0 = x0;
			this.z0 = z0;
		}

		byte state(int x, int z) {
			int dx = x - x0, dz = z - z0;
			return dx < 0 || dz < 0 || dx >= size || dz >= size ? NONE : states[dz * size + dx];
		}

		void put(int x, int z, byte value) {
			int dx = x - x0, dz = z - z0;
			if (dx >= 0 && dz >= 0 && dx < size && dz < size) states[dz * size + dx] = value;
		}

		void invalidate(int x, int z) {
			put(x, z, NONE);
		}

		void invalidateAll() {
			Arrays.fill(states, NONE);
		}

		void clear() {
			states = new byte[0];
			spare = new byte[0];
			size = x0 = z0 = 0;
		}

		int size() {
			return size;
		}

		int originX() {
			return x0;
		}

		int originZ() {
			return z0;
		}
	}
}
