/*
 * Filters particle creation. When the config's particles flag is on, the engine's registered
 * provider for the particle's type is looked up. If that provider's class is in the net.minecraft
 * package and the client's filter rejects the particle, createParticle returns null before the
 * provider runs, so no particle is made.
 */
package dev.vector.port.mixin;

import dev.vector.port.PortClient;

import java.util.Map;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ParticleEngine.class)
public abstract class ParticleMixin {
    /**
     * Shadow of the engine's provider map, keyed by ResourceLocation, used only for lookups here.
     */
    @Shadow @Final private Map<ResourceLocation, ParticleProvider<?>> f_107293_;

    @Inject(method = "createParticle", at = @At("HEAD"), cancellable = true)
    private void vectors$particle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, CallbackInfoReturnable<Particle> callback) {
        PortClient core = PortClient.INSTANCE;
        // A missing client or a cleared particles flag leaves creation entirely to vanilla.
        if (core == null || !core.config().particles) return;
        // Only particles created by vanilla providers are filtered
        ParticleProvider<?> provider = f_107293_.get(BuiltInRegistries.f_257034_.m_7981_(options.m_6012_()));
        // The check goes by class name prefix, so a provider outside net.minecraft passes even for
        // a built-in type. A null provider also falls through. Setting the return value to null
        // both cancels the method and gives callers no particle.
        if (provider != null && provider.getClass().getName().startsWith("net.minecraft.") && !core.render.particle(options, x, y, z)) callback.setReturnValue(null);
    }
}
