// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.TextureUtil (host program; see README).
package com.mojang.blaze3d.platform;

import java.util.concurrent.atomic.AtomicInteger;

public class TextureUtil {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    /** A new texture name; there is no GL, so names are simply counted. */
    public static int generateTextureId() {
        return NEXT_ID.getAndIncrement();
    }
}
