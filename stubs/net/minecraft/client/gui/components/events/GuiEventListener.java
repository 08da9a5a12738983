/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

public interface GuiEventListener {
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return false; }
    default boolean mouseScrolled(double x, double y, double horizontal, double vertical) { return false; }
    default boolean keyPressed(KeyEvent event) { return false; }
    default boolean isMouseOver(double x, double y) { return false; }
    default void setFocused(boolean focused) {}
    default boolean isFocused() { return false; }
}
