/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class VideoSettingsScreen extends Screen {
    public VideoSettingsScreen(Screen lastScreen, Minecraft minecraft, Options options) { super(Component.literal("Video Settings")); }
}
