/*
 * Hooks the start of block entity rendering and skips the whole draw call when the client's render
 * filter rejects that block entity. When no client instance exists, rendering is left to vanilla.
 */
package dev.vector.port.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.vector.port.PortClient;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockEntityRenderDispatcher.class)
public abstract class ChestMixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private <E extends BlockEntity> void vectors$chest(E entity, float partialTick, PoseStack pose, MultiBufferSource buffers, CallbackInfo callback) {
        PortClient core = PortClient.INSTANCE;
        // The cast through Object is needed because the mixin class is not a subtype of the
        // dispatcher when compiled, though at runtime this is the dispatcher. A false answer from
        // block cancels render before any drawing happens.
        if (core != null && !core.render.block(entity, ((BlockEntityRenderDispatcher) (Object) this).m_112265_(entity))) callback.cancel();
    }
}
