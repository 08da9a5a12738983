/*
 * Passes every sprite returned by TextureAtlas.getSprite to AnimatedSprite1211.markActive once the
 * lookup has finished, so sprites fetched by name count as in use. The return value goes through
 * as is, with no null check here.
 */
package dev.vector.fabric.mixin;

import dev.vector.fabric.terrain.AnimatedSprite1211;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TextureAtlas.class)
public class Terrain1211AtlasSpriteMixin {

    @Inject(method = "getSprite", at = @At("RETURN"))
    private void vector$onGetSprite(ResourceLocation location, CallbackInfoReturnable<TextureAtlasSprite> cir) {
        AnimatedSprite1211.markActive(cir.getReturnValue());
    }
}
