/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft;

/** The older games' place of the utility class. */
public class Util {
    public static int getMaxThreads() { return 255; }
}
