/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class OptionInstance<T> {
    private T value;
    public OptionInstance(T value) { this.value = value; }
    public T get() { return value; }
    public void set(T value) { this.value = value; }
    /** The option's control; each press sets the next value of the option's own kind. */
    public AbstractWidget createButton(Options options, int x, int y, int width) {
        return Button.builder(Component.literal(String.valueOf(value)), b -> { next(); b.setMessage(Component.literal(String.valueOf(value))); }).bounds(x, y, width, 20).build();
    }
    @SuppressWarnings("unchecked") private void next() {
        if (value instanceof Boolean b) value = (T) Boolean.valueOf(!b);
        else if (value instanceof Integer i) value = (T) Integer.valueOf(i + 1);
    }
}
