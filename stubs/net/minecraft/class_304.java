/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft;

/** The key mapping under its intermediary name; KeyMapping extends it, so one object answers to both names. */
public class class_304 {
    /** Presses not yet consumed. */
    protected int clickCount;

    /** Consumes one press: true while presses are pending. */
    public boolean method_1436() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
