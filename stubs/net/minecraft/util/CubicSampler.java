/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.util;

import net.minecraft.world.phys.Vec3;

public class CubicSampler {
    /** The value at a block position. */
    public interface Vec3Fetcher {
        Vec3 m_130041_(int x, int y, int z);
    }
}
