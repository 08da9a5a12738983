/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public class LevelRenderer {
    /** Null until a level is loaded; set by whoever stands up the world. */
    public SectionRenderDispatcher sectionRenderDispatcher;

    public SectionRenderDispatcher sectionRenderDispatcher() {
        return sectionRenderDispatcher;
    }

    /** A visible section in the renderer's list. */
    public static class RenderChunkInfo {
        public final ChunkRenderDispatcher.RenderChunk f_109839_;

        public RenderChunkInfo(ChunkRenderDispatcher.RenderChunk chunk) { this.f_109839_ = chunk; }
    }
}
