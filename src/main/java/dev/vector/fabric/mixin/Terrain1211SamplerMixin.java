/*
 * Replaces CubicSampler.gaussianSampleVec3 with PrimitiveSampler1211.sample whenever
 * PrimitiveSampler1211.active is true. The replacement receives the original arguments plus the
 * shadowed static double array. When the flag is false the normal method runs unchanged. The class
 * also implements PrimitiveSampler1211.Applied.
 */
package dev.vector.fabric.mixin;

import dev.vector.fabric.terrain.PrimitiveSampler1211;

import net.minecraft.util.CubicSampler;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CubicSampler.class)
public class Terrain1211SamplerMixin implements PrimitiveSampler1211.Applied {
    @Shadow
    @Final
    private static double[] f_130036_;

    @Inject(method = "gaussianSampleVec3", at = @At("HEAD"), cancellable = true)
    private static void sample(Vec3 vec3, CubicSampler.Vec3Fetcher fetcher, CallbackInfoReturnable<Vec3> callback) {
        if (PrimitiveSampler1211.active) {
            callback.setReturnValue(PrimitiveSampler1211.sample(vec3, fetcher, f_130036_));
        }
    }
}
