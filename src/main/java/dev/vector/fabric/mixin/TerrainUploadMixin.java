/*
 * Keeps the TerrainEpoch counters in step with vanilla section rendering, so retained terrain
 * draws can tell when their snapshots are stale. A buffer upload for the section's current mesh
 * advances both uploads and resorts. Re-noding, resetting or replacing a section that holds
 * content advances only uploads.
 */
package dev.vector.fabric.mixin;

import dev.vector.fabric.terrain.TerrainEpoch;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionMesh;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Bumps the terrain epochs from the chunk-buffer upload callbacks plus section-mesh replacements
 * and resets.
 */
@Mixin(targets = "net.minecraft.client.renderer.chunk.SectionRenderDispatcher$RenderSection")
public abstract class TerrainUploadMixin {
    @Shadow
    public abstract SectionMesh getSectionMesh();

    @Unique
    private static boolean vector$hasContent(SectionMesh mesh) {
        // Content means at least one renderable layer or a block entity. A null or empty mesh
        // draws nothing, so changing it needs no bump.
        return mesh != null && (mesh.hasRenderableLayers() || !mesh.getRenderableBlockEntities().isEmpty());
    }

    @Inject(method = "vertexBufferUploadCallback", at = @At("RETURN"))
    private void vector$vertexUploaded(CompiledSectionMesh uploaded, ChunkSectionLayer layer, CallbackInfo ci) {
        // Identity check, so an upload that finishes for a mesh that has already been replaced is
        // ignored.
        if (getSectionMesh() == uploaded) {
            TerrainEpoch.uploads.incrementAndGet();
            TerrainEpoch.resorts.incrementAndGet();
        }
    }

    @Inject(method = "indexBufferUploadCallback", at = @At("RETURN"))
    private void vector$indexUploaded(CompiledSectionMesh uploaded, ChunkSectionLayer layer, boolean sorted, CallbackInfo ci) {
        // Same rule as the vertex callback; the sorted flag does not change what is counted.
        if (getSectionMesh() == uploaded) {
            TerrainEpoch.uploads.incrementAndGet();
            TerrainEpoch.resorts.incrementAndGet();
        }
    }

    @Inject(method = {"setSectionNode", "reset"}, at = @At("HEAD"))
    private void vector$reset(CallbackInfo ci) {
        // Runs at HEAD, so the mesh tested is the one about to be discarded.
        if (vector$hasContent(getSectionMesh())) TerrainEpoch.uploads.incrementAndGet();
    }

    @Inject(method = "setSectionMesh", at = @At("RETURN"))
    private void vector$meshChanged(SectionMesh replacement, CallbackInfoReturnable<SectionMesh> cir) {
        // setSectionMesh returns the mesh it replaced. Reinstalling the same mesh, or swapping one
        // empty mesh for another, leaves the epoch alone.
        final SectionMesh previous = cir.getReturnValue();
        if (previous != replacement && (vector$hasContent(previous) || vector$hasContent(replacement))) {
            TerrainEpoch.uploads.incrementAndGet();
        }
    }
}
