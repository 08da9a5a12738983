/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.renderer;

/** The lightmap the game updates each frame; the terrain mixins hook its upload and close. */
public class LightTexture {
}
