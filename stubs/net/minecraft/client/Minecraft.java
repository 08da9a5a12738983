/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final GameRenderer f_91063_ = new GameRenderer();
    public final Font f_91062_ = new Font();
    public ClientLevel f_91073_;
    public Screen f_91080_;
    /** The GUI-scaled window size screens are laid out in. */
    public int guiWidth = 427, guiHeight = 240;

    public static Minecraft m_91087_() { return INSTANCE; }

    public void m_91152_(Screen screen) {
        f_91080_ = screen;
        if (screen != null) screen.init(this, guiWidth, guiHeight);
    }
}
