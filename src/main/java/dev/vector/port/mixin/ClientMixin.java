/*
 * Ties the client's per-frame work and its shutdown to the game's tick loop and close method,
 * running both at the start of those methods.
 */
package dev.vector.port.mixin;

import dev.vector.port.PortClient;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class ClientMixin {
    @Inject(method = "runTick", at = @At("HEAD"))
    private void vectors$frame(boolean render, CallbackInfo callback) {
        // Frame work runs only on ticks whose render flag is set, so ticks that do not draw never
        // call frame.
        if (render && PortClient.INSTANCE != null) PortClient.INSTANCE.frame();
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void vectors$close(CallbackInfo callback) {
        // Runs before the rest of the game's close method.
        if (PortClient.INSTANCE != null) PortClient.INSTANCE.close();
    }
}
