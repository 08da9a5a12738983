/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    public static final CreateNarration f_252438_ = Supplier::get;
    private final OnPress onPress;

    protected Button(int x, int y, int w, int h, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, w, h, message);
        this.onPress = onPress;
    }

    public static Builder m_253074_(Component message, OnPress onPress) { return new Builder(message, onPress); }

    /** A click on the button. */
    public void onPress() { onPress.onPress(this); }

    /** The game's button sprite is not drawn here. */
    @Override protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float delta) {
    }

    public interface OnPress { void onPress(Button button); }

    public interface CreateNarration { Component createNarrationMessage(Supplier<Component> message); }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, w, h;

        Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }

        public Builder m_252987_(int x, int y, int w, int h) { this.x = x; this.y = y; this.w = w; this.h = h; return this; }

        public Button m_253136_() { return new Button(x, y, w, h, message, onPress, f_252438_); }
    }
}
