/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package com.mojang.blaze3d.vertex;

/** A section's uploaded mesh; the GL buffer ids stay 0 here, where nothing is uploaded. */
public class VertexBuffer {
    private int vertexBufferId, indexBufferId;
    /** The format of the uploaded mesh, null before an upload; closed once the buffer is freed. */
    public VertexFormat format;
    public boolean closed;

    public boolean m_231230_() { return closed; }
    public VertexFormat m_166892_() { return format; }
    public void m_85921_() { }
    public static void m_85931_() { }
    public void m_166882_() { }
}
