/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package com.mojang.blaze3d.shaders;

public class Program {
    public enum Type { VERTEX, FRAGMENT }
}
