/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.world.level.biome;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;

public record AmbientParticleSettings(ParticleOptions m_47419_, float probability) {
    public boolean m_220527_(RandomSource random) { return random.m_188500_() <= probability; }
}
