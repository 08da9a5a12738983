/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** A texture whose pixels live in memory. */
public class DynamicTexture {
    public NativeImage pixels;

    /** Sends the pixels to the texture (nothing to send to here). */
    public void m_117985_() { }
    public NativeImage m_117991_() { return pixels; }
}
