/*
 * Wraps the ticker of every animated atlas sprite so that a tick advances the animation only when
 * the sprite was marked active since the previous tick. Each sprite carries two flags: animated
 * records that createTicker produced a ticker, and active is a one-shot token. vector$markActive
 * sets the token and vector$consumeActive clears it; the wrapper reads it through
 * AnimatedSprite1211.consumeActive.
 */
package dev.vector.fabric.mixin;

import dev.vector.fabric.terrain.AnimatedSprite1211;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TextureAtlasSprite.class)
public class Terrain1211SpriteMixin implements AnimatedSprite1211.SpriteExt {

    @Unique
    private boolean vector$animated;
    @Unique
    private boolean vector$active;

    @Inject(method = "createTicker", at = @At("RETURN"), cancellable = true)
    private void vector$wrapTicker(CallbackInfoReturnable<TextureAtlasSprite.Ticker> cir) {
        TextureAtlasSprite.Ticker delegate = cir.getReturnValue();
        // A sprite without a ticker keeps both flags false and keeps the null return.
        if (delegate == null) {
            return; // sprite is not animated
        }
        this.vector$animated = true;
        // Starting active means the sprite begins as marked, before anything calls
        // vector$markActive.
        this.vector$active = true;
        TextureAtlasSprite self = (TextureAtlasSprite) (Object) this;
        // only tick the animation when the sprite was marked active since the last tick
        cir.setReturnValue(new TextureAtlasSprite.Ticker() {
            @Override
            public void m_245385_() {
                if (AnimatedSprite1211.consumeActive(self)) {
                    delegate.m_245385_();
                }
            }

            @Override
            public void close() {
                // close is forwarded unconditionally, so the delegate is released even if its
                // ticks were being filtered.
                delegate.close();
            }
        });
    }

    @Override
    public boolean vector$isAnimated() {
        return this.vector$animated;
    }

    @Override
    public boolean vector$markActive() {
        // Returns true only when the flag goes from false to true: two calls without a consume in
        // between give true, then false.
        boolean previous = this.vector$active;
        this.vector$active = true;
        return !previous;
    }

    @Override
    public boolean vector$consumeActive() {
        // Reads and clears in one step: two consecutive calls give the stored value, then false,
        // unless vector$markActive runs between them.
        boolean active = this.vector$active;
        this.vector$active = false;
        return active;
    }
}
