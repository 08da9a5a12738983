/* Stand-in for the game's class (Minecraft is served by no registry): a plain holder, no GPU work. */
package com.mojang.blaze3d.textures;

public class GpuTextureView {
    private final int width, height;

    public GpuTextureView(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }
}
