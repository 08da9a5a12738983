/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package com.mojang.blaze3d.shaders;

/** A shader uniform: set stores the values, upload sends them (nothing to send to here). */
public class Uniform {
    public final float[] values = new float[3];

    public void m_5889_(float x, float y, float z) { values[0] = x; values[1] = y; values[2] = z; }
    public void m_85633_() { }
}
