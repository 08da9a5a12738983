/*
 * Hides an entity whose bounding box lies in none of the sections the last terrain pass recorded as
 * visible. At the return of shouldRender only a true answer is vetoed, so a culled entity is never
 * made to render; with no sections recorded TerrainBatch1211 keeps every box.
 */
package dev.vector.fabric.mixin;

import dev.vector.fabric.terrain.TerrainBatch1211;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderDispatcher.class)
public abstract class Terrain1211EntityOcclusionMixin {

    @Inject(method = "shouldRender", at = @At("RETURN"), cancellable = true)
    private <E extends Entity> void vectors$occlusion(
            E entity, Frustum frustum, double cameraX, double cameraY, double cameraZ,
            CallbackInfoReturnable<Boolean> cir) {
        if (!cir.getReturnValueZ()) return;
        AABB box = entity.m_20191_();
        if (!TerrainBatch1211.isBoxInVisibleSections(box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_)) {
            cir.setReturnValue(false);
        }
    }
}
