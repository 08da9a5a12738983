/* Stand-in for the game's enum (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

public enum ChunkSectionLayer {
    SOLID,
    CUTOUT,
    TRANSLUCENT,
    TRIPWIRE;

    /** Every layer draws block vertices: position, colour, two texture coordinates and a normal. */
    private final RenderPipeline pipeline = new RenderPipeline(new VertexFormat(32));

    public RenderPipeline pipeline() {
        return pipeline;
    }
}
