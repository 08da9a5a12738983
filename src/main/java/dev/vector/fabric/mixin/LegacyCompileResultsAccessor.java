/*
 * Exposes the renderedLayers map of a chunk rebuild's compile results, from each render type to
 * its finished buffer, so other code can read the compiled meshes.
 */
package dev.vector.fabric.mixin;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.Map;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.client.renderer.chunk.ChunkRenderDispatcher$RenderChunk$RebuildTask$CompileResults")
public interface LegacyCompileResultsAccessor {
    @Accessor("renderedLayers")
    Map<RenderType, BufferBuilder.RenderedBuffer> vector$layers();
}
