/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public class LevelRenderer {
    /** Null until a level is loaded; set by whoever stands up the world. */
    public SectionRenderDispatcher sectionRenderDispatcher;

    public SectionRenderDispatcher sectionRenderDispatcher() {
        return sectionRenderDispatcher;
    }
}
