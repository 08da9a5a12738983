/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    public interface OnPress { void onPress(Button button); }
    public interface CreateNarration { Component createNarrationMessage(Supplier<Component> message); }
    public static final CreateNarration DEFAULT_NARRATION = Supplier::get, f_252438_ = DEFAULT_NARRATION;
    protected final OnPress onPress;

    /**
     * The narration argument is dropped here, unlike the game, which keeps it to build the
     * button's narration message.
     */
    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) { super(x, y, width, height, message); this.onPress = onPress; }
    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }
    public static Builder m_253074_(Component message, OnPress onPress) { return builder(message, onPress); }
    public void onPress() { onPress.onPress(this); }
    @Override public void onClick(MouseButtonEvent event, boolean doubleClick) { onPress(); }
    /** Enter and space press a focused button. */
    @Override public boolean keyPressed(KeyEvent event) { if (!active || !visible || (event.key() != 257 && event.key() != 32)) return false; onPress(); return true; }
    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) { extractContents(g, mx, my, dt); }
    protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float dt) { g.text(Minecraft.getInstance().font, getMessage(), getX(), getY(), -1, false); }

    public static final class Builder {
        private final Component message; private final OnPress onPress; private int x, y, width = 150, height = 20;
        private Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }
        public Builder bounds(int x, int y, int width, int height) { this.x = x; this.y = y; this.width = width; this.height = height; return this; }
        public Builder m_252987_(int x, int y, int width, int height) { return bounds(x, y, width, height); }
        public Button m_253136_() { return build(); }
        public Button build() { return new Button(x, y, width, height, message, onPress, DEFAULT_NARRATION); }
    }
}
