/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final int vertexSize;

    public VertexFormat(int vertexSize) {
        this.vertexSize = vertexSize;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    /** Sets up the vertex attributes of this format; nothing to set up here. */
    public void m_166912_() {
    }

    public enum Mode { QUADS }

    /** Index width, with its GL type in f_166923_. */
    public enum IndexType {
        SHORT(0x1403), INT(0x1405);

        public final int f_166923_;

        IndexType(int glType) { this.f_166923_ = glType; }
    }
}
