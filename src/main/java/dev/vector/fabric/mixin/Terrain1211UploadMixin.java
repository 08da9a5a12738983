/*
 * Gives each VertexBuffer a slot for a TerrainBatch1211.Entry, read and written only through the
 * two Terrain1211BufferExt methods. The slot starts null and holds whatever vectors$setEntry last
 * stored. Both hooks run at HEAD, so TerrainBatch1211 sees the mesh or the buffer before the
 * upload or close body runs.
 */
package dev.vector.fabric.mixin;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexBuffer;

import dev.vector.fabric.terrain.Terrain1211BufferExt;
import dev.vector.fabric.terrain.TerrainBatch1211;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Reports every upload and close of a VertexBuffer to the terrain batch.
@Mixin(VertexBuffer.class)
public class Terrain1211UploadMixin implements Terrain1211BufferExt {

    @Unique
    private TerrainBatch1211.Entry vector$entry;

    @Override
    public TerrainBatch1211.Entry vectors$getEntry() {
        return this.vector$entry;
    }

    @Override
    public void vectors$setEntry(TerrainBatch1211.Entry entry) {
        this.vector$entry = entry;
    }

    @Inject(method = "upload", at = @At("HEAD"))
    private void capture(BufferBuilder.RenderedBuffer mesh, CallbackInfo ci) {
        // The test is the mesh's m_231198_().f_166799_() flag; only in that case is m_231197_()
        // passed on instead of the whole mesh.
        if (mesh.m_231198_().f_166799_()) {
            // index-only upload: only the index data changed
            TerrainBatch1211.indexChanged((VertexBuffer) (Object) this, mesh.m_231197_());
        } else {
            // Every other upload hands the full RenderedBuffer to capture.
            TerrainBatch1211.capture((VertexBuffer) (Object) this, mesh);
        }
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void release(CallbackInfo ci) {
        // remove runs before close's own body, while the buffer is still intact.
        TerrainBatch1211.remove((VertexBuffer) (Object) this);
    }
}
