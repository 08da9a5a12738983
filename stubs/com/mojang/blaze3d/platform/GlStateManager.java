/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package com.mojang.blaze3d.platform;

import java.util.List;

import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;

/** Thin GL wrappers, as the game's state manager is; every call needs a current context. */
public final class GlStateManager {
    private GlStateManager() {
    }

    public static int glGetShaderi(int shader, int parameter) { return GL20C.glGetShaderi(shader, parameter); }
    public static void glShaderSource(int shader, List<String> lines) { GL20C.glShaderSource(shader, String.join("", lines)); }
    public static void glCompileShader(int shader) { GL20C.glCompileShader(shader); }
    public static void _glBindBuffer(int target, int buffer) { GL15C.glBindBuffer(target, buffer); }
    public static int _glGenVertexArrays() { return GL30C.glGenVertexArrays(); }
    public static void _glBindVertexArray(int vao) { GL30C.glBindVertexArray(vao); }
    public static void _glDeleteVertexArrays(int vao) { GL30C.glDeleteVertexArrays(vao); }
    public static void _enableVertexAttribArray(int index) { GL20C.glEnableVertexAttribArray(index); }
}
