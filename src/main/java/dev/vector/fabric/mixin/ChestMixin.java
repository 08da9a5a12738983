/*
 * Intercepts each block-entity render call at its start and may cancel it. It cancels when the
 * camera-relative occlusion test hides the entity or when client.render.block rejects it. Nothing
 * is skipped when no VectorClient exists, when both the blockEntities and hiddenChests options are
 * off, or when Compatibility.shaders() reports true.
 */
package dev.vector.fabric.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.vector.fabric.Compatibility;
import dev.vector.fabric.VectorClient;
import dev.vector.fabric.terrain.TerrainOcclusion1211;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockEntityRenderDispatcher.class)
public abstract class ChestMixin {
	@Inject(method = "render", at = @At("HEAD"), cancellable = true)
	private <E extends BlockEntity> void vectors$chest(E blockEntity, float tickDelta, PoseStack poseStack, MultiBufferSource bufferSource, CallbackInfo callback) {
		VectorClient client = VectorClient.INSTANCE;
		// Before the client exists INSTANCE is null, and rendering proceeds exactly as without
		// this hook.
		if (client == null || blockEntity == null) return;
		if (!client.config().blockEntities && !client.config().hiddenChests) {
			return;
		}
		if (Compatibility.shaders()) return;
		Minecraft minecraft = Minecraft.m_91087_();
		// The occlusion test runs only with blockEntities on and all three values it reads
		// present; otherwise control falls through to the render check below.
		if (client.config().blockEntities && minecraft.f_91073_ != null && minecraft.f_91063_ != null && minecraft.f_91063_.m_109153_() != null) {
			Vec3 cam = minecraft.f_91063_.m_109153_().m_90583_();
			if (TerrainOcclusion1211.isPosUndergroundOccluded(minecraft.f_91073_, blockEntity.m_58899_(), cam.f_82479_, cam.f_82480_, cam.f_82481_)) {
				callback.cancel();
				return;
			}
		}
		if (client != null) {
			// A false result from client.render.block cancels the render; its second argument is
			// whatever m_112265_ returns for this entity.
			if (!client.render.block(blockEntity, ((BlockEntityRenderDispatcher) (Object) this).m_112265_(blockEntity))) {
				callback.cancel();
			}
		}
	}
}
