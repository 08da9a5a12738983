/*
 * Narrows the entity visibility check: after vanilla decides an entity should render, the client's
 * filter may still veto it.
 */
package dev.vector.port.mixin;

import dev.vector.port.PortClient;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderDispatcher.class)
public abstract class EntityMixin {
    @Inject(method = "shouldRender", at = @At("RETURN"), cancellable = true)
    private <E extends Entity> void vectors$entity(E entity, Frustum frustum, double x, double y, double z, CallbackInfoReturnable<Boolean> callback) {
        PortClient core = PortClient.INSTANCE;
        // The filter is asked only when vanilla returned true, so it can hide entities but cannot
        // make a culled one render. getReturnValueZ reads the boolean without boxing, and x, y, z
        // are passed on as shouldRender received them.
        if (core != null && callback.getReturnValueZ() && !core.render.entity(entity, x, y, z, ((EntityRenderDispatcher) (Object) this).m_114382_(entity))) callback.setReturnValue(false);
    }
}
