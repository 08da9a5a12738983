/*
 * Hands every rendered buffer to FaceCull1211.closed as its release begins. FaceCull1211 sees the
 * buffer before the buffer's own release code runs.
 */
package dev.vector.fabric.mixin;

import com.mojang.blaze3d.vertex.BufferBuilder;

import dev.vector.fabric.terrain.FaceCull1211;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BufferBuilder.RenderedBuffer.class)
public class Terrain1211MeshCloseMixin {

    @Inject(method = "release", at = @At("HEAD"))
    private void close(CallbackInfo ci) {
        FaceCull1211.closed((BufferBuilder.RenderedBuffer) (Object) this);
    }
}
