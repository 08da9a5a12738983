/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.particle;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceLocation;

public class ParticleEngine {
    /** The provider of each particle type; the mod's mixin shadows it. */
    private final Map<ResourceLocation, ParticleProvider<?>> f_107293_ = new HashMap<>();

    /** Registers a built-in provider for every registered particle type, as the game does for its own. */
    /** The same providers under the current games' names. */
    protected final ParticleResources resourceManager = new ParticleResources();
    /** Particles created so far. */
    public int created;

    public ParticleEngine() {
        for (Identifier id : BuiltInRegistries.f_257034_.keySet()) f_107293_.put(new ResourceLocation(id.getNamespace(), id.getPath()), new ParticleProvider<>() {});
        for (Identifier id : BuiltInRegistries.PARTICLE_TYPE.keySet()) resourceManager.getProviders().put(id, new ParticleProvider<>() {});
    }

    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        created++;
        return new Particle();
    }
}
