// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.shaders.FogShape (host program; see README).
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE, CYLINDER;

    /** The index passed to shaders: 0 sphere, 1 cylinder. */
    public int m_202324_() {
        return ordinal();
    }
}
