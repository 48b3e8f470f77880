// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.DensityFunctions (host program; see README).
package net.minecraft.world.level.levelgen;

import java.util.function.ToDoubleBiFunction;

import net.minecraft.core.Holder;

public final class DensityFunctions {
    private DensityFunctions() {}

    /** A reference to a registered density function. */
    public record HolderHolder(Holder<DensityFunction> f_208636_) implements DensityFunction {
        @Override
        public double compute(int x, int z) {
            return f_208636_.m_203334_().compute(x, z);
        }

        @Override
        public DensityFunction m_207456_(Visitor visitor) {
            return visitor.m_214017_(new HolderHolder(Holder.direct(this.f_208636_.m_203334_().m_207456_(visitor))));
        }
    }

    /** A seeded noise read per block column; a leaf, so it is passed to the visitor as it is. */
    public record Noise(ToDoubleBiFunction<Integer, Integer> noise) implements DensityFunction {
        @Override
        public double compute(int x, int z) {
            return noise.applyAsDouble(x, z);
        }

        @Override
        public DensityFunction m_207456_(Visitor visitor) {
            // Unlike vanilla, the visitor's noise hook is not applied here.
            return visitor.m_214017_(this);
        }
    }
}
