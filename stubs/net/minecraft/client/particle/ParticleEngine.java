// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.ParticleEngine (host program; see README).
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

/** The live particles; the stand-in world spawns none. */
public class ParticleEngine {
    private final List<Object> particles = new ArrayList<>();

    /** The particle count as shown on the F3 screen. */
    public String m_107403_() {
        return String.valueOf(particles.size());
    }
}
