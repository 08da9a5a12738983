/*
 * Skips repeated glUseProgram calls for a program that is already bound by remembering the last
 * program passed through GlStateManager. Deleting the remembered program resets that memory to -1.
 * A new program that later gets the same id is then bound again instead of being skipped.
 */
package dev.vector.fabric.mixin;

import com.mojang.blaze3d.platform.GlStateManager;

import dev.vector.fabric.platform.PortPlatform;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GlStateManager.class)
public abstract class Terrain1211GlProgramCacheMixin {
    @Unique
    private static final boolean ENABLED = Boolean.parseBoolean(System.getProperty("vectors.glProgramCache", "true"))
            && !PortPlatform.isLoaded("opal")
            && !PortPlatform.isLoaded("iris");

    @Unique
    private static int vectors$boundProgram = -1;

    @Inject(method = "_glUseProgram", at = @At("HEAD"), cancellable = true, remap = false)
    private static void vectors$cacheUseProgram(int program, CallbackInfo ci) {
        if (!ENABLED) return;
        // Example: two calls with program 5 in a row bind once; the second is cancelled before it
        // reaches GL.
        if (program == vectors$boundProgram) {
            ci.cancel();
            return;
        }
        vectors$boundProgram = program;
    }

    @Inject(method = "glDeleteProgram", at = @At("HEAD"), remap = false)
    private static void vectors$invalidateDeletedProgram(int program, CallbackInfo ci) {
        // This runs even when the cache is off, but then the field is never set, so it only
        // matches program -1.
        if (program == vectors$boundProgram) {
            vectors$boundProgram = -1;
        }
    }
}
