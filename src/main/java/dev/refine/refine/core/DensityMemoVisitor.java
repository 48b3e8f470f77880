package dev.refine.refine.core;

import dev.refine.refine.dev.DevFlags;

import java.util.IdentityHashMap;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Wraps a {@link DensityFunction.Visitor} with a memo of mapped density functions per holder, so a
 * holder shared by several parents can be mapped once and the same instance reused.
 *
 * <p>Both visitor methods delegate unchanged; the memo is read and written through
 * {@link #mapped} and {@link #remember}.
 */
public final class DensityMemoVisitor implements DensityFunction.Visitor {

    /**
     * A per-thread switch; setting it to true turns off wrapping on that thread only.
     */
    public static final ThreadLocal<Boolean> SUSPENDED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public static boolean isEnabled() {
        return !DevFlags.LEGACY_WORLDGEN && !SUSPENDED.get();
    }

    private final DensityFunction.Visitor delegate;
    /**
     * Identity keyed, so two equal but distinct holders are memoised separately.
     */
    private final IdentityHashMap<Holder<DensityFunction>, DensityFunction> memo = new IdentityHashMap<>();

    private DensityMemoVisitor(DensityFunction.Visitor delegate) {
        this.delegate = delegate;
    }

    // An already wrapped visitor is returned as is instead of being wrapped again.
    public static DensityFunction.Visitor wrap(DensityFunction.Visitor vanilla) {
        if (!isEnabled()) return vanilla;
        // Skipping a second wrap keeps a single memo per traversal instead of stacking layers.
        return vanilla instanceof DensityMemoVisitor ? vanilla : new DensityMemoVisitor(vanilla);
    }

    public DensityFunction mapped(Holder<DensityFunction> holder) {
        // Returns null when the holder has not been remembered yet.
        return memo.get(holder);
    }

    public void remember(Holder<DensityFunction> holder, DensityFunction mapped) {
        memo.put(holder, mapped);
    }

    @Override
    public DensityFunction m_214017_(DensityFunction densityFunction) {
        return delegate.m_214017_(densityFunction);
    }

    @Override
    public DensityFunction.NoiseHolder m_213918_(DensityFunction.NoiseHolder noise) {
        return delegate.m_213918_(noise);
    }
}
