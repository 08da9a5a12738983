/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    public final List<String> messages = new ArrayList<>();
    public void addClientSystemMessage(Component message) { messages.add(message.getString()); }
}
