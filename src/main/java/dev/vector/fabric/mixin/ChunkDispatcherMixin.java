/*
 * Swaps the section compile executor for one chosen by ChunkWorkers once the dispatcher is
 * constructed, and keeps the matching release hook for disposal. ChunkWorkers receives the vanilla
 * executor, the buffer pool and a probe reporting whether compile work is queued. The release hook
 * runs at the start of dispose, before vanilla tears the dispatcher down.
 */
package dev.vector.fabric.mixin;

import dev.vector.fabric.ChunkWorkers;

import net.minecraft.TracingExecutor;
import net.minecraft.client.renderer.SectionBufferBuilderPool;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SectionRenderDispatcher.class)
public abstract class ChunkDispatcherMixin {

    /**
     * Mutable lets the final executor field be reassigned after the constructor has set it.
     */
    @Shadow @Final @Mutable private TracingExecutor executor;
    @Shadow @Final private SectionBufferBuilderPool bufferPool;

    @Unique
    private Runnable vector$releaseWorkers;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void vector$workers(CallbackInfo ci) {
        ChunkWorkers.Binding w = ChunkWorkers.choose(
                executor, bufferPool, () -> ((SectionRenderDispatcher) (Object) this).getCompileQueueSize() > 0);
        executor = w.executor();
        vector$releaseWorkers = w.release();
    }

    @Inject(method = "dispose", at = @At("HEAD"))
    private void vector$dispose(CallbackInfo ci) {
        // The hook stays null if the constructor injection never ran or the binding supplied none,
        // so dispose tolerates both.
        if (vector$releaseWorkers != null) {
            vector$releaseWorkers.run();
        }
    }
}
