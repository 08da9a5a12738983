/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.resources.Identifier;

public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

    public static final ResourceLocation f_118259_ = new ResourceLocation("minecraft", "textures/atlas/blocks.png");

    public TextureAtlas(GpuTextureView textureView) {
        super(textureView);
    }
}
