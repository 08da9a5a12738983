/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls; no GPU work. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import org.joml.Matrix4fc;

public class DynamicUniforms {
    /** Bytes one section entry occupies in the uniform buffer. */
    public static final int CHUNK_SECTION_UBO_SIZE = 256;

    /** Writes each entry into one fresh buffer and answers a slice per entry, in order. */
    public GpuBufferSlice[] writeChunkSections(ChunkSectionInfo... infos) {
        GpuBuffer buffer = new GpuBuffer((long) infos.length * CHUNK_SECTION_UBO_SIZE);
        GpuBufferSlice[] slices = new GpuBufferSlice[infos.length];
        for (int i = 0; i < infos.length; i++) {
            slices[i] = new GpuBufferSlice(buffer, (long) i * CHUNK_SECTION_UBO_SIZE, CHUNK_SECTION_UBO_SIZE);
        }
        return slices;
    }

    public record ChunkSectionInfo(Matrix4fc modelView, int x, int y, int z, float visibility,
            int textureAtlasWidth, int textureAtlasHeight) {
    }
}
