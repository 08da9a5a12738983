/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    private final int x, y, width;
    protected int f_93619_;
    public boolean f_93623_ = true;
    private boolean hovered;
    private Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x; this.y = y; this.width = width; this.f_93619_ = height; this.message = message;
    }

    public int m_252754_() { return x; }
    public int m_252907_() { return y; }
    public int m_5711_() { return width; }
    public boolean m_198029_() { return hovered; }
    public Component m_6035_() { return message; }
    public void m_93666_(Component message) { this.message = message; }

    /** Tracks the hover from the mouse position, then draws the widget. */
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float delta) {
        hovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + f_93619_;
        m_87963_(g, mouseX, mouseY, delta);
    }

    protected abstract void m_87963_(GuiGraphics g, int mouseX, int mouseY, float delta);
}
