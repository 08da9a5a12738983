/*
 * Marks a sprite as active each time a SpriteCoordinateExpander is built around it, so every
 * vertex consumer wrapped for a sprite counts as a use of it. The hook runs after the constructor
 * returns and passes the sprite argument on unchecked.
 */
package dev.vector.fabric.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.vector.fabric.terrain.AnimatedSprite1211;

import net.minecraft.client.renderer.SpriteCoordinateExpander;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SpriteCoordinateExpander.class)
public class Terrain1211ExpanderSpriteMixin {

    @Inject(method = "<init>", at = @At("RETURN"))
    private void vector$onInit(VertexConsumer delegate, TextureAtlasSprite sprite, CallbackInfo ci) {
        AnimatedSprite1211.markActive(sprite);
    }
}
