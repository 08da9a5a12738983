/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class TextureSheetParticle extends Particle {
    protected TextureAtlasSprite f_108321_;

    public float getU0() { return 0f; }
}
