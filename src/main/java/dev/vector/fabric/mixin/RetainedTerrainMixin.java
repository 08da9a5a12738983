/*
 * Adds retained terrain batching and a translucent-resort limiter to LevelRenderer, both active
 * only when terrain batches are enabled on the native backend. TerrainEpoch counters mark change.
 * Visibility is bumped whenever visible sections are cleared, and both counters are bumped on
 * close, reset or invalidation. The resort hook stops re-sorting once the camera and both epochs
 * have stayed unchanged for enough calls. prepareChunkRenders feeds the culler each frame, then
 * lets a lazily created RetainedTerrainRenderer supply the chunk list. Vanilla's list is used when
 * the renderer returns null.
 */
package dev.vector.fabric.mixin;

import dev.vector.fabric.ChunkWorkers;
import dev.vector.fabric.VectorClient;
import dev.vector.fabric.terrain.RetainedTerrainRenderer;
import dev.vector.fabric.terrain.SectionOcclusionCuller;
import dev.vector.fabric.terrain.TerrainEpoch;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelRenderer.class)
public abstract class RetainedTerrainMixin {

    @Shadow @Final private ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections;
    @Shadow private SectionRenderDispatcher sectionRenderDispatcher;

    /**
     * Created on the first prepareChunkRenders call with batching active. It is closed and
     * dropped when batching is off and when level render data is released.
     */
    @Unique
    private RetainedTerrainRenderer vector$terrain;

    /**
     * The sort fields start as NaN, and NaN never compares equal, so the first resort call is
     * never treated as stationary.
     */
    @Unique
    private double vector$sortX = Double.NaN;
    @Unique
    private double vector$sortY = Double.NaN;
    @Unique
    private double vector$sortZ = Double.NaN;
    @Unique
    private long vector$sortUploadEpoch = -1;
    @Unique
    private long vector$sortVisEpoch = -1;
    /**
     * This counts consecutive resort calls that saw the same camera position and epochs, including
     * the first one.
     */
    @Unique
    private int vector$stationaryResortCount;

    @Inject(method = "clearVisibleSections", at = @At("HEAD"))
    private void vector$onClearVisible(CallbackInfo ci) {
        // Bumping the visibility epoch makes the next resort call see a change and run normally.
        TerrainEpoch.visibility.incrementAndGet();
    }

    @Inject(method = "scheduleTranslucentSectionResort", at = @At("HEAD"), cancellable = true)
    private void vector$skipStationaryResort(Vec3 cameraPos, CallbackInfo ci) {
        var v = VectorClient.INSTANCE;
        if (v == null || !v.config().terrainBatches || !ChunkWorkers.nativeBackend()) {
            return;
        }
        long up = TerrainEpoch.uploads.get();
        long vis = TerrainEpoch.visibility.get();
        // Exact double equality is used, so any camera movement at all resets the streak.
        boolean stationary = cameraPos.x == vector$sortX
                && cameraPos.y == vector$sortY
                && cameraPos.z == vector$sortZ
                && up == vector$sortUploadEpoch
                && vis == vector$sortVisEpoch;
        // Trace: a change sets the count to 1 and the resort runs. Stationary calls then raise it
        // through 2 to 9, each still running. The tenth identical call finds 9 and is cancelled,
        // and so is each call after it until something changes.
        if (stationary && vector$stationaryResortCount >= 9) {
            ci.cancel();
            return;
        }
        if (stationary) {
            vector$stationaryResortCount++;
        } else {
            vector$sortX = cameraPos.x;
            vector$sortY = cameraPos.y;
            vector$sortZ = cameraPos.z;
            vector$sortUploadEpoch = up;
            vector$sortVisEpoch = vis;
            vector$stationaryResortCount = 1;
        }
    }

    @Inject(
            method = "prepareChunkRenders",
            at = @At("HEAD"),
            cancellable = true)
    private void vector$retained(
            Matrix4fc modelViewMatrix, CallbackInfoReturnable<ChunkSectionsToRender> cir) {
        // Runs on every call, before the config check, so the culler sees this frame's visible
        // sections even when vanilla prepares the chunks.
        SectionOcclusionCuller.update(visibleSections, null);
        var v = VectorClient.INSTANCE;
        if (v == null || !v.config().terrainBatches || !ChunkWorkers.nativeBackend()) {
            // With batching off the retained renderer is closed and vanilla prepares the chunk
            // list.
            if (vector$terrain != null) {
                vector$terrain.close();
                vector$terrain = null;
            }
            return;
        }
        if (vector$terrain == null) {
            vector$terrain = new RetainedTerrainRenderer();
        }
        var chunks = vector$terrain.prepare(
                (LevelRenderer) (Object) this,
                visibleSections,
                sectionRenderDispatcher,
                modelViewMatrix,
                true);
        // A null result falls back to vanilla's own preparation for this frame.
        if (chunks != null) {
            cir.setReturnValue(chunks);
        }
    }

    @Inject(
            method = {"close", "resetLevelRenderData", "invalidateCompiledGeometry"},
            at = @At("HEAD"))
    private void vector$release(CallbackInfo ci) {
        // Bumping both epochs and zeroing the streak makes the next resort call count as a change,
        // so translucent sorting resumes after any reset.
        SectionOcclusionCuller.clear();
        TerrainEpoch.visibility.incrementAndGet();
        TerrainEpoch.uploads.incrementAndGet();
        vector$stationaryResortCount = 0;
        if (vector$terrain != null) {
            vector$terrain.close();
            vector$terrain = null;
        }
    }
}
