/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.world.level.biome;

import java.util.Optional;

public class Biome {
    public AmbientParticleSettings ambientParticle;

    public Optional<AmbientParticleSettings> m_47562_() { return Optional.ofNullable(ambientParticle); }
}
