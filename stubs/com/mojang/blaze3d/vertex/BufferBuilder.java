/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class BufferBuilder {
    /** A finished mesh: its draw state, vertex bytes and index bytes. */
    public static class RenderedBuffer {
        private final DrawState state;
        private final ByteBuffer vertices, indices;
        public boolean released;

        public RenderedBuffer(DrawState state, ByteBuffer vertices, ByteBuffer indices) {
            this.state = state;
            this.vertices = vertices;
            this.indices = indices;
        }

        public DrawState m_231198_() { return state; }
        public ByteBuffer m_231196_() { return vertices; }
        public ByteBuffer m_231197_() { return indices; }
        public void m_231200_() { released = true; }
    }

    /** Format, vertex count, index count, mode, index type and whether the indices are the sequential ones. */
    public record DrawState(VertexFormat f_85733_, int f_85734_, int f_166797_, VertexFormat.Mode f_85735_,
            VertexFormat.IndexType f_166798_, boolean f_166800_) {
        /** Whether only indices changed (a resort): no vertices were built. */
        public boolean f_166799_() { return f_85734_ == 0; }
    }
}
