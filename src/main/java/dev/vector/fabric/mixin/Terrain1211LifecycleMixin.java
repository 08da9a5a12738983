/*
 * Follows the lightmap through the game's life: every upload of its pixels is mirrored into the
 * light table of LightLut1211, and when the game closes, and the lightmap with it, TerrainBatch1211
 * releases all it holds with clear (which also releases the light table).
 */
package dev.vector.fabric.mixin;

import dev.vector.fabric.terrain.LightLut1211;
import dev.vector.fabric.terrain.TerrainBatch1211;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightTexture.class)
public class Terrain1211LifecycleMixin {

    @Redirect(method = "updateLightTexture", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/texture/DynamicTexture;upload()V"))
    private void vectors$upload(DynamicTexture texture) {
        texture.m_117985_();
        LightLut1211.upload(texture.m_117991_());
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void vectors$close(CallbackInfo ci) {
        TerrainBatch1211.clear();
    }
}
