/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.particle;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceLocation;

public class ParticleEngine {
    /** The provider of each particle type; the mod's mixin shadows it. */
    private final Map<ResourceLocation, ParticleProvider<?>> f_107293_ = new HashMap<>();

    /** Registers a built-in provider for every registered particle type, as the game does for its own. */
    public ParticleEngine() {
        for (Identifier id : BuiltInRegistries.f_257034_.keySet()) f_107293_.put(new ResourceLocation(id.getNamespace(), id.getPath()), new ParticleProvider<>() {});
    }
}
