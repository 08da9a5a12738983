/*
 * Watches every AtomicReference.set call in any method of a chunk rebuild task. It performs the
 * set unchanged, and when the stored value is a CompiledChunk it tells TerrainBatch1211 that this
 * task's section changed, passing false as the flag.
 */
package dev.vector.fabric.mixin;

import dev.vector.fabric.terrain.TerrainBatch1211;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "net.minecraft.client.renderer.chunk.ChunkRenderDispatcher$RenderChunk$RebuildTask")
abstract class LegacyCompiledPublicationMixin {
    /**
     * The RenderChunk held by this task, reported to sectionChanged.
     */
    @Shadow
    @Final
    private ChunkRenderDispatcher.RenderChunk f_112859_;

    @Redirect(method = "*", at = @At(value = "INVOKE", target = "Ljava/util/concurrent/atomic/AtomicReference;set(Ljava/lang/Object;)V"))
    private void compiled(AtomicReference<Object> reference, Object value) {
        // The original store runs first, so the notification comes only after the new value has
        // been published in the reference.
        reference.set(value);
        if (value instanceof ChunkRenderDispatcher.CompiledChunk) {
            TerrainBatch1211.sectionChanged(f_112859_, false);
        }
    }
}
