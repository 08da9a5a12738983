/* Stand-in for the game's interface (Minecraft is served by no registry): only the types the mod names; no rendering. */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import java.util.function.BiConsumer;

public interface RenderPass extends AutoCloseable {
    /** One indexed draw; the uploader callback receives the draw's uniform values. */
    record Draw<T>(int slot, GpuBuffer vertexBuffer, GpuBuffer indexBuffer, IndexType indexType,
            int firstIndex, int indexCount, int baseVertex, BiConsumer<T, UniformUploader> uniformUploaderConsumer) {
    }

    interface UniformUploader {
        void upload(String name, GpuBufferSlice slice);
    }
}
