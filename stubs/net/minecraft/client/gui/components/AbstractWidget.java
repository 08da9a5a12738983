/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener {
    private int x, y; protected int width, height; private Component message; private Tooltip tooltip; private boolean focused; protected boolean isHovered;
    public boolean active = true, visible = true;
    /** Height and active state under the older games' names. */
    protected int f_93619_; public boolean f_93623_ = true;

    public AbstractWidget(int x, int y, int width, int height, Component message) { this.x = x; this.y = y; this.width = width; this.height = height; this.message = message; this.f_93619_ = height; }
    public int m_252754_() { return getX(); }
    public int m_252907_() { return getY(); }
    public int m_5711_() { return getWidth(); }
    public boolean m_198029_() { return isHoveredOrFocused(); }
    public Component m_6035_() { return getMessage(); }
    public void m_93666_(Component message) { setMessage(message); }
    public int getX() { return x; }
    public int getY() { return y; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getRight() { return x + width; }
    public int getBottom() { return y + height; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public Tooltip getTooltip() { return tooltip; }
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }
    @Override public boolean isFocused() { return focused; }
    @Override public void setFocused(boolean focused) { this.focused = focused; }
    public boolean isHoveredOrFocused() { return isHovered || focused; }
    @Override public boolean isMouseOver(double mx, double my) { return active && visible && mx >= x && my >= y && mx < x + width && my < y + height; }
    /** Marks the hover state, then lets the widget draw itself when visible. */
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        if (!visible) return; isHovered = mx >= x && my >= y && mx < x + width && my < y + height; extractWidgetRenderState(g, mx, my, dt);
    }
    /** Marks the hover state, then draws the widget, under the older games' names. */
    public void m_88315_(GuiGraphics g, int mx, int my, float dt) {
        // Unlike the game's render, which does nothing for a widget that is not visible, this stub
        // marks hover and draws even when hidden.
        isHovered = mx >= x && my >= y && mx < x + width && my < y + height; m_87963_(g, mx, my, dt);
    }
    protected void m_87963_(GuiGraphics g, int mx, int my, float dt) {}
    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float dt);
    /**
     * Any mouse button reaches onClick here, and no click sound plays, unlike the game, which
     * takes only the left button and plays its press sound.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!isMouseOver(event.x(), event.y())) return false; onClick(event, doubleClick); return true;
    }
    public void onClick(MouseButtonEvent event, boolean doubleClick) {}
}
