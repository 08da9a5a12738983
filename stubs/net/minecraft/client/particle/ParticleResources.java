/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.particle;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class ParticleResources {
    private final Map<Identifier, ParticleProvider<?>> providers = new HashMap<>();

    public Map<Identifier, ParticleProvider<?>> getProviders() { return providers; }
}
