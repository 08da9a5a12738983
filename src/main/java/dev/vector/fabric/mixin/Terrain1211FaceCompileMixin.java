/*
 * Brackets each compile method of a chunk rebuild task with face-culling bookkeeping.
 * FaceCull1211.begin runs at entry and FaceCull1211.end receives the method's return value at
 * exit. The wildcard matches every method whose name starts with compile. A compile that throws
 * never reaches RETURN, so end is not called for it.
 */
package dev.vector.fabric.mixin;

import dev.vector.fabric.terrain.FaceCull1211;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.client.renderer.chunk.ChunkRenderDispatcher$RenderChunk$RebuildTask")
public class Terrain1211FaceCompileMixin {

    @Inject(method = "compile*", at = @At("HEAD"))
    private void begin(CallbackInfoReturnable<Object> ci) {
        FaceCull1211.begin();
    }

    @Inject(method = "compile*", at = @At("RETURN"))
    private void result(CallbackInfoReturnable<Object> ci) {
        FaceCull1211.end(ci.getReturnValue());
    }
}
