/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;

/** The window's screen and overlay slots and the HUD. */
public class Gui {
    public static final int WIDTH = 427, HEIGHT = 240;
    public final Hud hud = new Hud();
    private Screen screen; private Overlay overlay;
    public Screen screen() { return screen; }
    public Overlay overlay() { return overlay; }
    /** As the game does: the old screen is removed, the new one is initialized at the window size. */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(WIDTH, HEIGHT);
    }
}
