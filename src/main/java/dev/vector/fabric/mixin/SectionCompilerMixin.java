/*
 * Counts every section compile and, while diagnostics are enabled, times each one on the thread
 * that runs it. Telemetry accumulates the elapsed time only for compiles whose start was recorded,
 * and keeps a separate timed count alongside the total.
 */
package dev.vector.fabric.mixin;

import dev.vector.fabric.VectorClient;

import net.minecraft.client.renderer.chunk.SectionCompiler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SectionCompiler.class)
public abstract class SectionCompilerMixin {

    /** Per-thread start time of the running compile; zero when it is not timed. */
    @Unique
    private final ThreadLocal<long[]> vector$started = ThreadLocal.withInitial(() -> new long[1]);

    @Inject(method = "compile", at = @At("HEAD"))
    private void vector$start(CallbackInfoReturnable<SectionCompiler.Results> cir) {
        var v = VectorClient.INSTANCE;
        if (v != null && v.config().diagnostics) {
            // The start time is recorded only with diagnostics on. The array otherwise stays at
            // zero and the end hook skips timing.
            vector$started.get()[0] = System.nanoTime();
        }
    }

    @Inject(method = "compile", at = @At("RETURN"))
    private void vector$end(CallbackInfoReturnable<SectionCompiler.Results> cir) {
        var v = VectorClient.INSTANCE;
        if (v == null) {
            return;
        }
        // Every compile is counted. Averages should divide compilationNanos by timedCompilations;
        // for example, timed compiles of 2 ms and 4 ms give 6_000_000 ns over 2, which is 3 ms.
        v.telemetry.compilationCount.incrementAndGet();
        var sample = vector$started.get();
        if (sample[0] != 0) {
            v.telemetry.compilationNanos.addAndGet(System.nanoTime() - sample[0]);
            v.telemetry.timedCompilations.incrementAndGet();
            // Resetting to zero stops the next untimed compile on this thread from reusing this
            // start time.
            sample[0] = 0;
        }
    }
}
