// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.DensityFunction (host program; see README).
package net.minecraft.world.level.levelgen;

/** A node of the generator's density-function tree. */
public interface DensityFunction {
    /** compute: the value at a block column (the stand-in's terrain is a height field). */
    double compute(int x, int z);

    /** mapAll: a copy of this tree with every node passed through the visitor, children first. */
    DensityFunction m_207456_(Visitor visitor);

    /** A noise parameter a density function reads. */
    record NoiseHolder() {
    }

    interface Visitor {
        DensityFunction m_214017_(DensityFunction function);

        default NoiseHolder m_213918_(NoiseHolder noise) {
            return noise;
        }
    }
}
