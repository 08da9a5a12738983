/* Stand-in for the game's interface (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();

    default ParticleType<?> m_6012_() {
        return getType();
    }
}
