/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.renderer;

public class ShaderInstance {
    private final int programId;

    public ShaderInstance(int programId) { this.programId = programId; }

    public int m_108943_() { return programId; }
}
