/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package com.mojang.blaze3d.platform;

/** An image of ABGR pixels. */
public class NativeImage {
    private final int width;
    private final int[] pixels;

    public NativeImage(int width, int height) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    /** The pixel at x, y. */
    public int m_84985_(int x, int y) { return pixels[y * width + x]; }
}
