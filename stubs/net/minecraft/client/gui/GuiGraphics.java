/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Draws nothing; keeps the text drawn, in order. */
public class GuiGraphics {
    public final List<String> text = new ArrayList<>();

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    public int m_280056_(Font font, String s, int x, int y, int color, boolean shadow) {
        text.add(s);
        return x;
    }

    public void m_280653_(Font font, Component c, int x, int y, int color) {
        text.add(c.getString());
    }
}
