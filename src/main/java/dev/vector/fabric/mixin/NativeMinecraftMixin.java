/*
 * Hooks the client loop to call VectorClient.frame on every tick. It also wraps renderFrame in
 * telemetry begin and end while the diagnostics config option is on. GPU frame time is sampled
 * through vanilla's TimerQuery. Forcing the debug-entry check true during sampling makes vanilla
 * record the query and sets vector$gpuPending. Then, at the head of a later frame whose query is
 * no longer recording, the nanosecond result is read via TimerQueryAccessor and stored as
 * telemetry.gpuMs.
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
public abstract class NativeMinecraftMixin {

    @Shadow @Final private TimerQuery timerQuery;
    /**
     * Set when a frame's timer query was forced on. It is cleared once the result is read or when
     * diagnostics are off.
     */
    @Unique private boolean vector$gpuPending;

    /** Runs the frame update at the start of each tick. */
    @Inject(method = "runTick", at = @At("HEAD"))
    private void vector$frame(boolean advanceGameTime, CallbackInfo ci) {
        // Unlike a requested-only update, frame() is called on every tick whenever the client
        // instance exists.
        if (VectorClient.INSTANCE != null) {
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
        if (!v.config().diagnostics) {
            // Dropping the pending sample while diagnostics are off stops a stale query result
            // from being read once they are switched back on.
            vector$gpuPending = false;
            return;
        }
        v.telemetry.begin();
        if (v.config().diagnostics && vector$gpuPending
                && timerQuery.getStatus() == TimerQuery.Status.NOT_RECORDING) {
            var q = (TimerQueryAccessor) timerQuery;
            // For example, a stored 8_000_000 ns becomes 8.0 ms. Results of zero or less are
            // ignored, and the pending flag is still cleared.
            long ns = q.vector$results()[q.vector$index()];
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
        // Returning true makes renderFrame run its timer-query branch as if the debug entry were
        // enabled. Otherwise vanilla's answer passes through.
        if (VectorClient.INSTANCE != null && VectorClient.INSTANCE.telemetry.sampling) {
            vector$gpuPending = true;
            return true;
        }
        return enabled;
    }

    @Inject(method = "renderFrame", at = @At("RETURN"))
    private void vector$frameEnd(boolean advanceGameTime, CallbackInfo ci) {
        // Ends telemetry only under the same config condition that began it.
        if (VectorClient.INSTANCE != null && VectorClient.INSTANCE.config().diagnostics) {
            VectorClient.INSTANCE.telemetry.end();
        }
    }
}
