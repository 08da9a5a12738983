/*
 * Marks a particle's sprite as active whenever getU0 is called on a texture-sheet particle, before
 * the coordinate is read. A particle whose shadowed sprite field is still null is skipped, so
 * markActive never receives null from here.
 */
package dev.vector.fabric.mixin;

import dev.vector.fabric.terrain.AnimatedSprite1211;

import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TextureSheetParticle.class)
public class Terrain1211ParticleSpriteMixin {

    @Shadow
    protected TextureAtlasSprite f_108321_;

    @Inject(method = "getU0", at = @At("HEAD"))
    private void vector$onGetU0(CallbackInfoReturnable<Float> cir) {
        if (this.f_108321_ != null) {
            AnimatedSprite1211.markActive(this.f_108321_);
        }
    }
}
