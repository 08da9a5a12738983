/*
 * Exposes the GL vertex and index buffer ids held by a VertexBuffer, so terrain code can refer to
 * those buffers directly.
 */
package dev.vector.fabric.mixin;

import com.mojang.blaze3d.vertex.VertexBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(VertexBuffer.class)
public interface Terrain1211BufferAccessor {
    @Accessor("vertexBufferId")
    int vectors$vertexBufferId();

    @Accessor("indexBufferId")
    int vectors$indexBufferId();
}
