/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.gui.components;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;
    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) { super(x, y, width, height, message); this.value = value; }
    protected abstract void updateMessage();
    protected abstract void applyValue();
    /** Clamps to 0..1; a changed value is applied and the label updated. */
    protected void setValue(double next) {
        double old = value; value = Math.max(0, Math.min(1, next)); if (old != value) applyValue(); updateMessage();
    }
    /** A click sets the value from the pointer's place along the track. */
    @Override public void onClick(MouseButtonEvent event, boolean doubleClick) { setValue((event.x() - (getX() + 4)) / (getWidth() - 8)); }
    @Override public boolean keyPressed(KeyEvent event) { return false; }
}
