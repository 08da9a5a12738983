/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;

public class RenderPipeline {
    private final VertexFormat vertexFormat;

    public RenderPipeline(VertexFormat vertexFormat) {
        this.vertexFormat = vertexFormat;
    }

    public VertexFormat getVertexFormatBinding(int binding) {
        return vertexFormat;
    }
}
