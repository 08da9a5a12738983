/*
 * Runs the level renderer's terrain through TerrainBatch1211. Each frame starts with frame(), which
 * also moves the occlusion height caches to a new frame. Each layer pass runs begin at its head;
 * once the layer's shader is applied, shaderApplied, and the visible sections come from visible,
 * fed by LegacySections from the renderer's chunk list. Every section's offset uniform, bind and
 * draw go through the batch, and flush ends the pass before the shader is cleared. A layer that
 * isLayerEmpty finds without visible geometry skips its pass. The renderer's walks over its chunk
 * list that pick dirty sections to compile and draw block entities get dirtyVisible and
 * blockEntitySections in its place. allChanged, which runs when a level is set and after resources
 * are reloaded, releases everything with clear.
 */
package dev.vector.fabric.mixin;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;

import dev.vector.fabric.terrain.LegacySections;
import dev.vector.fabric.terrain.TerrainBatch1211;
import dev.vector.fabric.terrain.TerrainOcclusion;
import dev.vector.fabric.terrain.TerrainOcclusion1211;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public class Terrain1211DrawMixin {

    @Unique
    private final LegacySections vectors$sections = new LegacySections();
    /**
     * The renderer's chunk list of the current layer pass, kept until the shader is applied.
     */
    @Unique
    private ObjectArrayList<LevelRenderer.RenderChunkInfo> vectors$chunks;
    /**
     * The sections of the chunk list as the compile walk, which runs first in each frame, synced
     * them; null until it first runs, and isLayerEmpty skips no layer then.
     */
    @Unique
    private ObjectArrayList<ChunkRenderDispatcher.RenderChunk> vectors$compiled;
    /**
     * Counts frames; the occlusion caches keep their heights for one frame.
     */
    @Unique
    private long vectors$frames;

    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void vectors$frame(CallbackInfo ci) {
        TerrainBatch1211.frame();
        long frame = ++this.vectors$frames;
        TerrainOcclusion.frame(frame);
        TerrainOcclusion1211.frame(frame);
    }

    @Redirect(method = "compileChunks", at = @At(value = "INVOKE",
            target = "Lit/unimi/dsi/fastutil/objects/ObjectArrayList;iterator()Lit/unimi/dsi/fastutil/objects/ObjectListIterator;"))
    private ObjectListIterator<LevelRenderer.RenderChunkInfo> vectors$dirty(ObjectArrayList<LevelRenderer.RenderChunkInfo> chunks) {
        this.vectors$compiled = this.vectors$sections.sync(chunks);
        return this.vectors$sections.wrap(TerrainBatch1211.dirtyVisible(this.vectors$compiled));
    }

    @Redirect(method = "renderLevel", at = @At(value = "INVOKE",
            target = "Lit/unimi/dsi/fastutil/objects/ObjectArrayList;iterator()Lit/unimi/dsi/fastutil/objects/ObjectListIterator;"))
    private ObjectListIterator<LevelRenderer.RenderChunkInfo> vectors$blockEntities(ObjectArrayList<LevelRenderer.RenderChunkInfo> chunks) {
        return this.vectors$sections.wrap(TerrainBatch1211.blockEntitySections(this.vectors$sections.sync(chunks)));
    }

    @Inject(method = "renderChunkLayer", at = @At("HEAD"), cancellable = true)
    private void vectors$begin(RenderType type, PoseStack poseStack, double cameraX, double cameraY, double cameraZ,
                               Matrix4f projection, CallbackInfo ci) {
        if (TerrainBatch1211.isLayerEmpty(type, this.vectors$compiled)) {
            ci.cancel();
            return;
        }
        TerrainBatch1211.begin(type, cameraX, cameraY, cameraZ, poseStack.m_85850_().m_252922_(), projection);
    }

    @Redirect(method = "renderChunkLayer", at = @At(value = "INVOKE",
            target = "Lit/unimi/dsi/fastutil/objects/ObjectArrayList;listIterator(I)Lit/unimi/dsi/fastutil/objects/ObjectListIterator;"))
    private ObjectListIterator<LevelRenderer.RenderChunkInfo> vectors$sections(
            ObjectArrayList<LevelRenderer.RenderChunkInfo> chunks, int index) {
        this.vectors$chunks = chunks;
        return chunks.listIterator(index);
    }

    // The game's iterator is replaced once the shader is applied; its start index (the end of the
    // list for the translucent layer) is handed on.
    @ModifyVariable(method = "renderChunkLayer", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/ShaderInstance;apply()V", shift = At.Shift.AFTER))
    private ObjectListIterator<LevelRenderer.RenderChunkInfo> vectors$visible(
            ObjectListIterator<LevelRenderer.RenderChunkInfo> chunks) {
        TerrainBatch1211.shaderApplied(RenderSystem.getShader());
        return this.vectors$sections.wrap(TerrainBatch1211.visible(
                this.vectors$sections.sync(this.vectors$chunks), chunks.nextIndex()));
    }

    @Redirect(method = "renderChunkLayer", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/shaders/Uniform;set(FFF)V"))
    private void vectors$offset(Uniform uniform, float x, float y, float z) {
        TerrainBatch1211.setUniform(uniform, x, y, z);
    }

    @Redirect(method = "renderChunkLayer", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/shaders/Uniform;upload()V"))
    private void vectors$upload(Uniform uniform) {
        TerrainBatch1211.uploadUniform(uniform);
    }

    @Redirect(method = "renderChunkLayer", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/VertexBuffer;bind()V"))
    private void vectors$bind(VertexBuffer buffer) {
        TerrainBatch1211.bind(buffer);
    }

    @Redirect(method = "renderChunkLayer", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/VertexBuffer;draw()V"))
    private void vectors$draw(VertexBuffer buffer) {
        TerrainBatch1211.draw(buffer);
    }

    @Inject(method = "renderChunkLayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ShaderInstance;clear()V"))
    private void vectors$flush(CallbackInfo ci) {
        TerrainBatch1211.flush();
    }

    @Inject(method = "allChanged", at = @At("HEAD"))
    private void vectors$clear(CallbackInfo ci) {
        TerrainBatch1211.clear();
    }
}
