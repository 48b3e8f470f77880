// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.NoiseRouter (host program; see README).
package net.minecraft.world.level.levelgen;

/** The density functions of a level's generation; here the two terrain terms the height field reads. */
public record NoiseRouter(DensityFunction continents, DensityFunction erosion) {
    /** mapAll: each function passed through the visitor. */
    public NoiseRouter m_224412_(DensityFunction.Visitor visitor) {
        return new NoiseRouter(continents.m_207456_(visitor), erosion.m_207456_(visitor));
    }
}
