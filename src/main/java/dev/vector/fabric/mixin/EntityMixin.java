/*
 * Decides at the head of shouldRender whether an entity is skipped, and feeds the current frustum
 * to SectionOcclusionCuller on every call. The first check uses the main camera position to ask
 * TerrainOcclusion whether the entity is occluded underground. The second, only with entity
 * culling on and shaders inactive, asks VectorClient's entity render check using the camera
 * coordinates passed to shouldRender. A false result cancels the vanilla decision; otherwise
 * vanilla logic runs.
 */
package dev.vector.fabric.mixin;

import dev.vector.fabric.Compatibility;
import dev.vector.fabric.VectorClient;
import dev.vector.fabric.terrain.SectionOcclusionCuller;
import dev.vector.fabric.terrain.TerrainOcclusion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderDispatcher.class)
public abstract class EntityMixin {

    /**
     * Skips entities that are occluded underground or rejected by the entity render check.
     */
    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private <E extends Entity> void vector$distance(
            E entity, Frustum frustum, double cameraX, double cameraY, double cameraZ,
            CallbackInfoReturnable<Boolean> cir) {
        // Done before any early return, so the culler receives the frustum even for entities that
        // end up skipped.
        SectionOcclusionCuller.updateFrustum(frustum);
        var minecraft = Minecraft.getInstance();
        // The underground test uses the main camera position, while the render check below uses
        // the cameraX/Y/Z parameters. If the renderer or camera is missing, the underground test
        // is skipped.
        Vec3 camera = minecraft.gameRenderer != null && minecraft.gameRenderer.mainCamera() != null
                ? minecraft.gameRenderer.mainCamera().position()
                : null;
        if (minecraft.level != null
                && camera != null
                && TerrainOcclusion.isEntityUndergroundOccluded(
                        minecraft.level, entity, camera.x, camera.y, camera.z)) {
            cir.setReturnValue(false);
            return;
        }
        var v = VectorClient.INSTANCE;
        if (v != null
                && v.config().entities
                && !Compatibility.shaders()
                && !v.render.entity(entity, cameraX, cameraY, cameraZ, ((EntityRenderDispatcher) (Object) this).getRenderer(entity))) {
            // Returning false skips the entity. A true answer from the render check falls through
            // to the vanilla frustum and distance logic.
            cir.setReturnValue(false);
        }
    }
}
