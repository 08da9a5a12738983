/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls; no GL calls. */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.DynamicUniforms;
import net.minecraft.client.renderer.ShaderInstance;

public final class RenderSystem {
    /** The current device and uniform writer; set by whoever stands up the render state. */
    public static GpuDevice device;
    public static DynamicUniforms dynamicUniforms = new DynamicUniforms();
    /** The thread treated as the render thread; null accepts any thread. */
    public static Thread renderThread;

    private RenderSystem() {
    }

    public static void assertOnRenderThread() {
        if (renderThread != null && Thread.currentThread() != renderThread) {
            throw new IllegalStateException("Rendersystem called from wrong thread");
        }
    }

    public static GpuDevice getDevice() {
        return device;
    }

    public static DynamicUniforms getDynamicUniforms() {
        return dynamicUniforms;
    }

    /** The shader last set for drawing, or null. */
    public static ShaderInstance shader;
    private static final AutoStorageIndexBuffer SEQUENTIAL_QUADS = new AutoStorageIndexBuffer();

    public static ShaderInstance getShader() {
        return shader;
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(VertexFormat.Mode mode) {
        return SEQUENTIAL_QUADS;
    }

    /** The shared sequential index buffer, grown to cover the largest draw asked for. */
    public static final class AutoStorageIndexBuffer {
        private int indexCount;

        public void m_221946_(int neededIndexCount) {
            indexCount = Math.max(indexCount, neededIndexCount);
        }

        public VertexFormat.IndexType m_157483_() {
            return (indexCount / 6) * 4 > 65536 ? VertexFormat.IndexType.INT : VertexFormat.IndexType.SHORT;
        }
    }
}
