/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;

public class Hud {
    private final ChatComponent chat = new ChatComponent();
    public boolean hidden;
    public boolean isHidden() { return hidden; }
    public ChatComponent getChat() { return chat; }
}
