/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls; no GL calls. */
package com.mojang.blaze3d.systems;

import net.minecraft.client.renderer.DynamicUniforms;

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
}
