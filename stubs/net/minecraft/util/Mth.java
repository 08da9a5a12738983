/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /** The largest int not above value. */
    public static int m_14107_(double value) { return (int) Math.floor(value); }
    /** start + delta * (end - start). */
    public static double m_14139_(double delta, double start, double end) { return start + delta * (end - start); }
}
