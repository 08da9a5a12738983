/*
 * Reports state changes of a chunk render section to TerrainBatch1211. Each reset, setDirty and
 * setNotDirty calls dirtyChanged after it finishes. Reset also snapshots the compiled data at its
 * start, and afterward reports the section as changed with true only if that snapshot held
 * geometry. Sections that held nothing therefore cause no section update.
 */
package dev.vector.fabric.mixin;

import dev.vector.fabric.terrain.TerrainBatch1211;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkRenderDispatcher.RenderChunk.class)
public class Terrain1211CompiledMixin {
    @Shadow
    @Final
    AtomicReference<ChunkRenderDispatcher.CompiledChunk> f_112784_;

    @Unique
    private volatile ChunkRenderDispatcher.CompiledChunk vector$prevCompiled = ChunkRenderDispatcher.CompiledChunk.f_112748_;

    @Unique
    private static boolean vector$isTrulyEmpty(ChunkRenderDispatcher.CompiledChunk cs) {
        return cs == null || (cs.m_112757_() && cs.m_112773_().isEmpty());
    }

    @Inject(method = "reset", at = @At("HEAD"))
    private void vector$beforeReset(CallbackInfo ci) {
        // The snapshot is taken before reset runs, so the check at return sees the data the
        // section held beforehand.
        vector$prevCompiled = this.f_112784_.get();
    }

    @Inject(method = "reset", at = @At("RETURN"))
    private void reset(CallbackInfo ci) {
        TerrainBatch1211.dirtyChanged();
        if (!vector$isTrulyEmpty(vector$prevCompiled)) {
            TerrainBatch1211.sectionChanged((ChunkRenderDispatcher.RenderChunk) (Object) this, true);
        }
    }

    @Inject(method = "setDirty", at = @At("RETURN"))
    private void dirty(CallbackInfo ci) {
        TerrainBatch1211.dirtyChanged();
    }

    @Inject(method = "setNotDirty", at = @At("RETURN"))
    private void clean(CallbackInfo ci) {
        TerrainBatch1211.dirtyChanged();
    }
}
