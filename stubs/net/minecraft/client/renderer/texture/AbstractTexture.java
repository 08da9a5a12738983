/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuTextureView;

public class AbstractTexture {
    protected GpuTextureView textureView;

    public AbstractTexture(GpuTextureView textureView) {
        this.textureView = textureView;
    }

    public GpuTextureView getTextureView() {
        return textureView;
    }
}
