/*
 * Wraps each game tick with per-frame work. At the head of runTick it applies the
 * synchronous-submission setting, opens a telemetry span and runs the client frame, and at return
 * it closes that span. Both hooks act only when the tick flag is true, so begin and end stay
 * paired. Closing the game stops the client first.
 */
package dev.vector.fabric.mixin;

import dev.vector.fabric.NvidiaSubmission;
import dev.vector.fabric.VectorClient;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public class ClientMixin {
	@Inject(method = "runTick", at = @At("HEAD"))
	private void start(boolean tick, CallbackInfo callback) {
		VectorClient client = VectorClient.INSTANCE;
		if (client != null && tick) {
			NvidiaSubmission.start(client.config().nvidiaSynchronousSubmission);
			client.telemetry.begin();
			client.frame();
		}
	}

	@Inject(method = "runTick", at = @At("RETURN"))
	private void end(boolean tick, CallbackInfo callback) {
		VectorClient client = VectorClient.INSTANCE;
		if (client != null && tick) {
			client.telemetry.end();
		}
	}

	@Inject(method = "close", at = @At("HEAD"))
	private void stop(CallbackInfo callback) {
		VectorClient client = VectorClient.INSTANCE;
		if (client != null) {
			client.neoStop();
		}
	}
}
