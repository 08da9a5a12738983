/*
 * Lets a SodiumSpriteCache take over Sodium's visible-render tick when the config enables it. The
 * cache is created on the first enabled tick and dropped when the manager is destroyed. Whenever
 * activate returns true, the original tick is cancelled.
 */
package dev.vector.fabric.mixin;

import dev.vector.fabric.SodiumSpriteCache;
import dev.vector.fabric.VectorClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager", remap = false)
public abstract class SodiumSpritesMixin {
    @Unique
    private SodiumSpriteCache vector$sprites;

    @Inject(method = "tickVisibleRenders", at = @At("HEAD"), cancellable = true)
    private void vector$activate(CallbackInfo ci) {
        final VectorClient runtime = VectorClient.INSTANCE;
        // With no client instance or with the option off, Sodium's own tick runs unchanged.
        if (runtime == null || !runtime.config().sodiumSpriteCache) return;
        if (vector$sprites == null) vector$sprites = new SodiumSpriteCache();
        if (vector$sprites.activate(this)) ci.cancel();
    }

    @Inject(method = "destroy", at = @At("HEAD"))
    private void vector$release(CallbackInfo ci) {
        // A tick after this point would build a new cache from scratch.
        vector$sprites = null;
    }
}
