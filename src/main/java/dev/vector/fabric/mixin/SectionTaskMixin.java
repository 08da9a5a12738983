/*
 * Makes vanilla section tasks implement ChunkQueueSelector.Task, so the selector can read each
 * task's cancelled flag, its recompile flag, and its squared distance from the camera without
 * depending on Minecraft types.
 */
package dev.vector.fabric.mixin;

import dev.vector.core.ChunkQueueSelector;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(SectionRenderDispatcher.RenderSection.SectionTask.class)
public abstract class SectionTaskMixin implements ChunkQueueSelector.Task {

    /**
     * The cancelled flag is atomic because it can be set from a thread other than the one polling.
     */
    @Shadow @Final protected AtomicBoolean isCancelled;
    @Shadow public abstract boolean isRecompile();
    @Shadow public abstract BlockPos getRenderOrigin();

    @Override
    public boolean vectorCancelled() {
        return isCancelled.get();
    }

    @Override
    public boolean vectorRecompile() {
        return isRecompile();
    }

    @Override
    public double vectorDistance(double camX, double camY, double camZ) {
        // This is the squared distance to the centre of the origin block. For an origin at 0,0,0
        // and a camera at 0.5,0.5,3.5 it returns 9.0.
        return getRenderOrigin().distToCenterSqr(camX, camY, camZ);
    }
}
