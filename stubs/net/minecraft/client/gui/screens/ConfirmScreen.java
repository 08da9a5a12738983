/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** A question with Yes and No buttons that hand the answer to the callback. */
public class ConfirmScreen extends Screen {
    private final BooleanConsumer callback;
    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) { super(title); this.callback = callback; }
    @Override protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Yes"), b -> callback.accept(true)).bounds(width / 2 - 105, height / 2, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("No"), b -> callback.accept(false)).bounds(width / 2 + 5, height / 2, 100, 20).build());
    }
}
