/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.gui.screens;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen implements GuiEventListener {
    protected Minecraft minecraft; protected Font font;
    public int width, height;
    /** The game, font and size under the older games' names. */
    protected Minecraft f_96541_; protected Font f_96547_; public int f_96543_, f_96544_;
    private final List<GuiEventListener> children = new ArrayList<>(); private GuiEventListener focused;

    protected Screen(Component title) {}
    /** Called by the game when the screen is shown or the window resized. */
    public void init(int width, int height) { minecraft = Minecraft.getInstance(); font = minecraft.font; this.width = width; this.height = height;
        f_96541_ = minecraft; f_96547_ = font; f_96543_ = width; f_96544_ = height; rebuildWidgets(); }
    protected void init() {}
    protected void m_7856_() {}
    protected void m_232761_() { rebuildWidgets(); }
    protected void rebuildWidgets() { clearWidgets(); clearFocus(); init(); m_7856_(); }
    protected void clearWidgets() { children.clear(); }
    /** The widgets and listeners, in the order they were added; the loader's init event adds to it. */
    public List<GuiEventListener> children() { return children; }
    protected <T extends GuiEventListener> T addRenderableWidget(T widget) { children.add(widget); return widget; }
    /** Public here so the loader's screen events can add widgets too. */
    public <T extends GuiEventListener> T m_142416_(T widget) { return addRenderableWidget(widget); }
    protected void removeWidget(GuiEventListener widget) { children.remove(widget); }
    public GuiEventListener getFocused() { return focused; }
    public void setFocused(GuiEventListener listener) { if (focused != null) focused.setFocused(false); focused = listener; if (listener != null) listener.setFocused(true); }
    protected void setInitialFocus(GuiEventListener listener) { setFocused(listener); }
    public void clearFocus() { setFocused(null); }
    public boolean isPauseScreen() { return true; }
    public boolean m_7043_() { return isPauseScreen(); }
    public void m_7379_() { f_96541_.m_91152_(null); }
    public void onClose() { minecraft.gui.setScreen(null); }
    public void removed() {}
    public void onFilesDrop(List<Path> files) {}
    /** The first listener under the pointer takes the click and the focus. */
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(children)) if (child.mouseClicked(event, doubleClick)) { setFocused(child); return true; }
        return false;
    }
    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        for (GuiEventListener child : children) if (child.isMouseOver(x, y) && child.mouseScrolled(x, y, horizontal, vertical)) return true;
        return false;
    }
    /** Escape closes the screen; other keys go to the focused listener. */
    @Override public boolean keyPressed(KeyEvent event) {
        if (event.key() == 256) { onClose(); return true; }
        return focused != null && focused.keyPressed(event);
    }
    public void m_88315_(GuiGraphics g, int mx, int my, float dt) {
        for (GuiEventListener child : List.copyOf(children)) if (child instanceof AbstractWidget widget) widget.m_88315_(g, mx, my, dt);
    }
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        for (GuiEventListener child : List.copyOf(children)) if (child instanceof AbstractWidget widget) widget.extractRenderState(g, mx, my, dt);
    }
}
