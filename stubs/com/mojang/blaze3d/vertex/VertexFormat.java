// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.VertexFormat (host program; see README).
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum IndexType {
        SHORT(2), INT(4);

        /** bytes per index */
        public final int f_166924_;

        IndexType(int bytes) {
            this.f_166924_ = bytes;
        }
    }
}
