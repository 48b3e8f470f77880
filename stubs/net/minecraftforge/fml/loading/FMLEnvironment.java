// Stand-in for Forge 1.20.1's net.minecraftforge.fml.loading.FMLEnvironment (host program; see README).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** The stand-in host is always the physical client. */
    public static final Dist dist = Dist.CLIENT;
}
