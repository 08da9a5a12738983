/*
 * Cancels render-state extraction for block entities in two cases, always trying the first check
 * before the second. The first case is when TerrainOcclusion reports the block entity's position
 * as occluded underground from the main camera; this check ignores the config. The second is when
 * VectorClient's block-entity render check rejects it. That second check applies only while
 * block-entity or hidden-chest culling is on, shaders are not active, and the block is not showing
 * a crumbling overlay.
 */
package dev.vector.fabric.mixin;

import dev.vector.fabric.Compatibility;
import dev.vector.fabric.VectorClient;
import dev.vector.fabric.terrain.TerrainOcclusion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockEntityRenderDispatcher.class)
public abstract class BlockEntityMixin {

    @Inject(method = "tryExtractRenderState", at = @At("HEAD"), cancellable = true)
    private void vector$distance(BlockEntity blockEntity, float partialTicks, ModelFeatureRenderer.CrumblingOverlay crumblingOverlay, boolean nearCamera, CallbackInfoReturnable<BlockEntityRenderState> cir) {
        if (blockEntity != null) {
            Minecraft minecraft = Minecraft.getInstance();
            // Before the game renderer or its camera exist there is no position to test, so camera
            // stays null and the underground check is skipped.
            Vec3 camera = minecraft.gameRenderer != null && minecraft.gameRenderer.mainCamera() != null
                    ? minecraft.gameRenderer.mainCamera().position()
                    : null;
            if (minecraft.level != null
                    && camera != null
                    && TerrainOcclusion.isPosUndergroundOccluded(
                            minecraft.level,
                            blockEntity.getBlockPos(),
                            camera.x,
                            camera.y,
                            camera.z)) {
                // A null return means no render state is produced for this block entity this
                // frame, and the budget check below is not consulted.
                cir.setReturnValue(null);
                return;
            }
        }
        var v = VectorClient.INSTANCE;
        // Block entities with a breaking-progress overlay are always extracted.
        if (crumblingOverlay == null
                && v != null
                && (v.config().blockEntities || v.config().hiddenChests)
                && !Compatibility.shaders()
                && !v.render.block(blockEntity, ((BlockEntityRenderDispatcher) (Object) this).getRenderer(blockEntity))) {
            // Reached only when every condition holds. With shaders active or both options off,
            // vanilla extraction always proceeds.
            cir.setReturnValue(null);
        }
    }
}
