/*
 * Gives each Sodium chunk render list a version number, exposed through SpriteVersion, that
 * changes after every reset or add. A reader can compare it against the value it saw earlier to
 * tell whether the list changed.
 */
package dev.vector.fabric.mixin;

import dev.vector.fabric.SpriteVersion;

import java.util.concurrent.atomic.AtomicLong;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList", remap = false)
public abstract class SodiumSpriteListsMixin implements SpriteVersion {
    @Unique
    private static final AtomicLong vector$spriteSequence = new AtomicLong();

    @Unique
    private volatile long vector$spriteEpoch;

    @Override
    public long vector$spriteVersion() {
        return vector$spriteEpoch;
    }

    @Inject(method = {"reset","add"}, at = @At("RETURN"))
    private void vector$changed(CallbackInfo ci) {
        vector$spriteEpoch = vector$spriteSequence.incrementAndGet();
    }
}
