/*
 * Shortens the loading overlay when the vectors.fastLaunch system property is true, which is the
 * default when it is unset. At the start of each render it sets the two shadowed long fields to
 * zero once they hold anything other than -1.
 */
package dev.vector.fabric.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.LoadingOverlay;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LoadingOverlay.class)
public abstract class Terrain1211FastLaunchMixin {
    @Unique
    private static final boolean ENABLED = Boolean.parseBoolean(System.getProperty("vectors.fastLaunch", "true"));

    @Shadow @Final private Minecraft f_96163_;
    @Shadow private long f_96168_;
    @Shadow private long f_96169_;

    @Inject(method = "render", at = @At("HEAD"))
    private void vectors$skipFadeOutDelay(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (!ENABLED) return;
        // -1 is left untouched, so only a value that has moved off -1 is pulled back to zero,
        // again on every render.
        if (this.f_96169_ != -1L) this.f_96169_ = 0L;
        if (this.f_96168_ != -1L) this.f_96168_ = 0L;
    }
}
