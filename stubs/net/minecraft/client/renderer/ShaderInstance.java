/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;

public class ShaderInstance {
    private final int programId;
    /** The model-view and projection matrices, when the program has them. */
    public Uniform f_173308_, f_173309_;

    public ShaderInstance(int programId) { this.programId = programId; }

    public int m_108943_() { return programId; }
}
