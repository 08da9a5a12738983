/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package com.mojang.blaze3d.shaders;

import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL20C;

/** A shader uniform: set stores the values, upload sends them (nothing to send to here). */
public class Uniform {
    public final float[] values = new float[3];

    public void m_5889_(float x, float y, float z) { values[0] = x; values[1] = y; values[2] = z; }
    public void m_85633_() { }
    /** The matrix values, as uploaded. */
    public FloatBuffer m_166761_() { return FloatBuffer.wrap(values); }
    public static int m_85624_(int program, CharSequence name) { return GL20C.glGetUniformLocation(program, name); }
    public static void m_85616_(int location, int value) { GL20C.glUniform1i(location, value); }
}
