/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font; private String value = ""; private Component hint; private boolean bordered = true; private Consumer<String> responder;
    public EditBox(Font font, int x, int y, int width, int height, Component message) { super(x, y, width, height, message); this.font = font; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    /** Typing and setting both report the new text to the responder. */
    public void setValue(String text) { value = text; if (responder != null) responder.accept(text); }
    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) { g.text(font, value.isEmpty() && hint != null ? hint.getString() : value, getX(), getY(), -1, false); }
}
