/*
 * Versions each Sodium render region through SpriteVersion, giving it a fresh epoch after a
 * section's render state is set or cleared, a section is removed, or the region is deleted.
 */
package dev.vector.fabric.mixin;

import dev.vector.fabric.SpriteVersion;

import java.util.concurrent.atomic.AtomicLong;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion", remap = false)
public abstract class SodiumSpriteRegionMixin implements SpriteVersion {
    @Unique
    private static final AtomicLong vector$spriteSequence = new AtomicLong();

    @Unique
    private volatile long vector$spriteEpoch;

    @Override
    public long vector$spriteVersion() {
        return vector$spriteEpoch;
    }

    @Inject(method = {"setSectionRenderState","clearSectionRenderState","removeSection","delete"}, at = @At("RETURN"))
    private void vector$changed(CallbackInfo ci) {
        vector$spriteEpoch = vector$spriteSequence.incrementAndGet();
    }
}
