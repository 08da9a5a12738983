/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final SpriteContents contents;
    /** The sprite's place in the atlas. */
    public float u0, v0, u1 = 1f, v1 = 1f;

    public TextureAtlasSprite() {
        this(new ResourceLocation("minecraft", "missingno"));
    }

    public TextureAtlasSprite(ResourceLocation name) {
        this.contents = new SpriteContents(name);
    }

    public SpriteContents m_245424_() { return contents; }
    public float m_118409_() { return u0; }
    public float m_118410_() { return u1; }
    public float m_118411_() { return v0; }
    public float m_118412_() { return v1; }
    /** Null: the stand-in's sprites are not animated. */
    public Ticker createTicker() { return null; }

    public interface Ticker extends AutoCloseable {
        void m_245385_();

        @Override
        void close();
    }
}
