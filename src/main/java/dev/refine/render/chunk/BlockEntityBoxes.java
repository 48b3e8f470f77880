package dev.refine.render.chunk;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.extensions.IForgeBlockEntity;

/**
 * The render-bbox caching layer. {@link BlockEntity#getRenderBoundingBox()}
 * may build a fresh AABB per call; cached boxes keyed on the blockState
 * they were built for turn repeated lookups into a state-compare.
 */
public final class BlockEntityBoxes {

	private BlockEntityBoxes() {}

	public interface Cached {
		/**
		 * The box stays paired with the state passed alongside it in refine$keepRenderBox.
		 */
		AABB refine$renderBox();
		BlockState refine$renderBoxState();
		void refine$keepRenderBox(BlockState blockState, AABB box);
	}

	/**
	 * Whether the public {@code getRenderBoundingBox} of {@code type} is
	 * declared by {@code defaultOwner}, i.e. {@code type} keeps that default
	 * instead of overriding it. Any reflection or linkage failure counts as
	 * not default.
	 */
	public static boolean usesDefaultBox(Class<?> type, Class<?> defaultOwner) {
		try {
			// getMethod resolves the public method through superclasses, so an override anywhere
			// below defaultOwner changes the declaring class.
			return type.getMethod("getRenderBoundingBox").getDeclaringClass() == defaultOwner;
		} catch (ReflectiveOperationException | SecurityException | LinkageError e) {
			return false;
		}
	}

	/** One reflective scan per concrete BE class. Only the game's own
	 * classes are cached: signs always, everything else only when it keeps
	 * the default {@code getRenderBoundingBox}. Piston-moving blocks and
	 * shulker boxes are never cached and always compute fresh.
	 */
	private static final ClassValue<Boolean> CACHEABLE = new ClassValue<>() {
		@Override
		protected Boolean computeValue(Class<?> type) {
			if (SignBlockEntity.class.isAssignableFrom(type)) {
				// Sign classes are cached whatever their box method is, as long as they come from
				// the game's own package.
				return type.getName().startsWith("net.minecraft.");
			}
			return usesDefaultBox(type, IForgeBlockEntity.class)
				&& type.getName().startsWith("net.minecraft.")
				&& type != PistonMovingBlockEntity.class
				&& type != ShulkerBoxBlockEntity.class;
		}
	};

	public static boolean cacheable(Class<?> type) {
		return CACHEABLE.get(type);
	}

	// Perf counters for the box-cache; simple longs.
	private static long boxesBuilt;
	private static long boxesReused;

	/**
	 * Returns the BE's render AABB, reusing the cached box when the cached
	 * blockState {@code ==} matches the current one. Any other state
	 * reference misses the cache and rebuilds the box.
	 */
	public static AABB renderBox(BlockEntity blockEntity) {
		// Classes that are not cacheable, or that lack the Cached hooks, always go straight to
		// getRenderBoundingBox with no counter change.
		if (!CACHEABLE.get(blockEntity.getClass()) || !(blockEntity instanceof Cached cached)) return blockEntity.getRenderBoundingBox();
		BlockState state = blockEntity.m_58900_();
		AABB box = cached.refine$renderBox();
		if (reusable(box, cached.refine$renderBoxState(), state)) {
			boxesReused++;
			return box;
		}
		box = blockEntity.getRenderBoundingBox();
		// The new box replaces the cached pair even when it is null, so a null box misses again on
		// the next call.
		cached.refine$keepRenderBox(state, box);
		boxesBuilt++;
		return box;
	}

	/** A cached box is reusable exactly when it exists and was built for the
	 * identical blockState instance. */
	public static boolean reusable(Object box, Object builtState, Object state) {
		// Identity, not equals: a different BlockState instance always rebuilds, even if it
		// compares equal.
		return box != null && builtState == state;
	}

	public static long boxesBuilt() {
		return boxesBuilt;
	}

	public static long boxesReused() {
		return boxesReused;
	}

	/** Whether the box overlaps the 16-block section
	 * {@code (sectionX, sectionY, sectionZ)}; the section's lower bounds are
	 * exclusive for the box's max and its upper bounds exclusive for the
	 * box's min. */
	public static boolean intersectsSection(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, int sectionX, int sectionY, int sectionZ) {
		// Section bounds are sectionX << 4 to +16, e.g. section 2 spans [32, 48); a box touching
		// only at x = 32 or x = 48 does not count.
		return maxX > (sectionX << 4) && minX < (sectionX << 4) + 16
			&& maxY > (sectionY << 4) && minY < (sectionY << 4) + 16
			&& maxZ > (sectionZ << 4) && minZ < (sectionZ << 4) + 16;
	}
}
