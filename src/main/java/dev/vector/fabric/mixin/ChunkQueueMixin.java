/*
 * Replaces the vanilla choice of the next section task when chunk scheduling is enabled on the
 * native worker backend. ChunkQueueSelector.select scans the task list with the camera position
 * and remaining recompile quota. It writes the chosen index, the updated quota and a removed count
 * into one Selection. The hook then copies the quota back, records removals as cancelled tasks,
 * and returns the chosen task.
 */
package dev.vector.fabric.mixin;

import dev.vector.core.ChunkQueueSelector;
import dev.vector.fabric.ChunkWorkers;
import dev.vector.fabric.VectorClient;

import java.util.List;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.chunk.SectionTaskDynamicQueue;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SectionTaskDynamicQueue.class)
public abstract class ChunkQueueMixin {

    @Shadow @Final private List<SectionRenderDispatcher.RenderSection.SectionTask> tasks;
    @Shadow private int recompileQuota;
    /**
     * A single Selection per queue is reused on every poll, so its fields hold only the latest
     * result and are read immediately after select returns.
     */
    @Unique
    private final ChunkQueueSelector.Selection vector$selection =
            new ChunkQueueSelector.Selection();

    @SuppressWarnings("unchecked")
    @Inject(method = "poll", at = @At("HEAD"), cancellable = true)
    private void vector$poll(Vec3 cameraPos, CallbackInfoReturnable<SectionRenderDispatcher.RenderSection.SectionTask> cir) {
        var v = VectorClient.INSTANCE;
        // In any of these cases the hook returns without a value and vanilla poll runs unchanged.
        if (v == null || !v.config().chunkScheduling || !ChunkWorkers.nativeBackend()) {
            return;
        }

        ChunkQueueSelector.select(
                (List<ChunkQueueSelector.Task>) (List<?>) tasks, cameraPos.x, cameraPos.y, cameraPos.z, recompileQuota, vector$selection);
        // The quota is written back so the next poll, vanilla or not, sees what this selection
        // consumed.
        recompileQuota = vector$selection.quota;
        if (vector$selection.removed > 0) {
            v.telemetry.cancelledTasks.addAndGet(vector$selection.removed);
        }
        // A negative index means nothing is eligible, so poll yields null. Otherwise the chosen
        // task is taken out of the list at that index and returned.
        cir.setReturnValue(
                vector$selection.index < 0 ? null : tasks.remove(vector$selection.index));
    }
}
