/*
 * Keeps no state on the shader: each of the three hooks forwards to a static VertexMatrices method
 * when ShaderInstance runs apply, clear or close.
 */
package dev.vector.fabric.mixin;

import dev.vector.fabric.VertexMatrices;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Passes each {@code ShaderInstance}'s program and matrix uniforms to
 * {@link VertexMatrices} after apply, ends the pass on clear and forgets the
 * shader on close.
 */
@Mixin(ShaderInstance.class)
public abstract class VertexLegacyApplyMixin {

    @Inject(method = "apply", at = @At("RETURN"))
    private void vector$combined(CallbackInfo ci) {
        ShaderInstance shader = (ShaderInstance) (Object) this;
        // Each matrix argument is null when its uniform field on the shader is null, so bindLegacy
        // must accept nulls; f_173309_'s value comes before f_173308_'s.
        VertexMatrices.bindLegacy(shader, shader.m_108943_(),
                shader.f_173309_ == null ? null : shader.f_173309_.m_166761_(),
                shader.f_173308_ == null ? null : shader.f_173308_.m_166761_());
    }

    @Inject(method = "clear", at = @At("RETURN"))
    private void vector$restore(CallbackInfo ci) {
        VertexMatrices.endPass();
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void vector$release(CallbackInfo ci) {
        // this is the same object that bindLegacy received as its first argument.
        VertexMatrices.forget(this);
    }
}
