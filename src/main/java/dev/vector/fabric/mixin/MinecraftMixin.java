/*
 * Hooks the client loop to run a requested VectorClient frame update at each tick. It also
 * brackets renderFrame with telemetry begin and end while diagnostics are requested. GPU time
 * comes from vanilla's TimerQuery. While telemetry is sampling, the debug-entry check inside
 * renderFrame is forced true so the query is recorded, and vector$gpuPending is set. At the start
 * of a later frame, once the query has stopped recording, the result is read through
 * TimerQueryAccessor and stored as milliseconds.
 */
package dev.vector.fabric.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.systems.TimerQuery;

import dev.vector.fabric.VectorClient;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

    @Shadow @Final private TimerQuery timerQuery;

    /** Set when the GPU timer query was forced on for sampling; cleared once its result is read. */
    @Unique
    private boolean vector$gpuPending;

    /** Runs a requested frame update at the start of each tick. */
    @Inject(method = "runTick", at = @At("HEAD"))
    private void vector$frame(boolean unpaused, CallbackInfo ci) {
        // frame() runs only on ticks where frameRequested is set. Otherwise the tick proceeds with
        // no update.
        if (VectorClient.INSTANCE != null && VectorClient.INSTANCE.frameRequested) {
            VectorClient.INSTANCE.frame();
        }
    }

    /**
     * Telemetry around the frame. Reads the GPU time of the earlier sampled frame from vanilla's
     * timer query once it is no longer recording.
     */
    @Inject(method = "renderFrame", at = @At("HEAD"))
    private void vector$renderStart(boolean advanceGameTime, CallbackInfo ci) {
        if (VectorClient.INSTANCE == null) {
            return;
        }
        var v = VectorClient.INSTANCE;
        // Diagnostics off: nothing is timed or read.
        if (!v.diagnosticsRequested) {
            // Clearing the flag here stops a sample taken before diagnostics were switched off
            // from being read after they are switched back on.
            vector$gpuPending = false;
            return;
        }
        v.telemetry.begin();
        if (v.diagnosticsRequested && vector$gpuPending
                && timerQuery.getStatus() == TimerQuery.Status.NOT_RECORDING) {
            var q = (TimerQueryAccessor) timerQuery;
            // The result at the accessor's current index is in nanoseconds. For example,
            // 16_500_000 ns becomes 16.5 ms.
            long ns = q.vector$results()[q.vector$index()];
            // A zero or negative result leaves the previous gpuMs in place, but the pending flag
            // is still cleared, so that sample is dropped.
            if (ns > 0) {
                v.telemetry.gpuMs = ns / 1_000_000.0;
            }
            vector$gpuPending = false;
        }
    }

    /** Turn on vanilla's GPU timer query while sampling. */
    @ModifyExpressionValue(method = "renderFrame", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/components/debug/DebugScreenEntryList;isCurrentlyEnabled(Lnet/minecraft/resources/Identifier;)Z"))
    private boolean vector$gpuSample(boolean enabled) {
        // Forcing the debug check true makes renderFrame take its timer-query branch even when the
        // debug entry is off. Outside sampling, vanilla's own answer is returned.
        if (VectorClient.INSTANCE != null && VectorClient.INSTANCE.telemetry.sampling) {
            vector$gpuPending = true;
            return true;
        }
        return enabled;
    }

    @Inject(method = "renderFrame", at = @At("RETURN"))
    private void vector$frameEnd(boolean advanceGameTime, CallbackInfo ci) {
        // Ends telemetry under the same diagnosticsRequested condition used to begin it at the
        // head of renderFrame.
        if (VectorClient.INSTANCE != null && VectorClient.INSTANCE.diagnosticsRequested) {
            VectorClient.INSTANCE.telemetry.end();
        }
    }
}
