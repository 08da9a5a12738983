/*
 * Vetoes particle creation at the head of ParticleEngine.createParticle using VectorClient's
 * particle check, while particle or weather culling is enabled. The provider registered for the
 * particle's type is looked up by registry key. Only providers whose class lives under the
 * net.minecraft package are subject to the check. A refusal makes createParticle return null, so
 * no particle is made.
 */
package dev.vector.fabric.mixin;

import dev.vector.fabric.VectorClient;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleResources;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ParticleEngine.class)
public abstract class ParticleMixin {

    /**
     * Provides the provider map that the type lookup below reads.
     */
    @Shadow @Final private ParticleResources resourceManager;

    @Inject(method = "createParticle", at = @At("HEAD"), cancellable = true)
    private void vector$budget(ParticleOptions options, double x, double y, double z,
                               double xSpeed, double ySpeed, double zSpeed, CallbackInfoReturnable<Particle> cir) {
        var v = VectorClient.INSTANCE;
        // With both options off, every particle goes through vanilla unchanged.
        if (v == null || (!v.config().particles && !v.config().weather)) {
            return;
        }

        // Only particles from vanilla providers are budgeted; particles from other mods pass
        // through untouched.
        ParticleProvider<?> provider = resourceManager.getProviders()
                .get(BuiltInRegistries.PARTICLE_TYPE.getKey(options.getType()));
        // A type with no registered provider also passes through. A provider class named outside
        // net.minecraft is never budgeted.
        if (provider == null || !provider.getClass().getName().startsWith("net.minecraft.")) {
            return;
        }

        // The decision rests on the particle options and spawn position alone; the speed arguments
        // are not passed on.
        boolean allowed = v.render.particle(options, x, y, z);
        if (!allowed) {
            // A null return tells vanilla no particle was created, so nothing is added to the
            // engine.
            cir.setReturnValue(null);
        }
    }
}
