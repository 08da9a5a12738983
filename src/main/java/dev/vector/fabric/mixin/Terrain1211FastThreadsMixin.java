/*
 * Overrides Util.getMaxThreads when the vectors.fastLaunch property is true, the default. The
 * result becomes the processor count with a floor of eight, so a four-core machine reports 8 and a
 * sixteen-core machine reports 16. With the property false, the normal value stands.
 */
package dev.vector.fabric.mixin;

import net.minecraft.Util;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Util.class)
public abstract class Terrain1211FastThreadsMixin {
    @Unique
    private static final boolean ENABLED = Boolean.parseBoolean(System.getProperty("vectors.fastLaunch", "true"));

    @Inject(method = "getMaxThreads", at = @At("HEAD"), cancellable = true)
    private static void vectors$unlockAllThreads(CallbackInfoReturnable<Integer> cir) {
        if (!ENABLED) return;
        cir.setReturnValue(Math.max(8, Runtime.getRuntime().availableProcessors()));
    }
}
