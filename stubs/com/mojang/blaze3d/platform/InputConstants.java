/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final int KEY_TAB = 258, KEY_ESCAPE = 256, KEY_DOWN = 264, KEY_UP = 265, KEY_PAGEUP = 266, KEY_PAGEDOWN = 267;
    public enum Type { KEYSYM, SCANCODE, MOUSE }
}
