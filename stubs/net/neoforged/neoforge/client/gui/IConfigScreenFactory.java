/* Stand-in for the NeoForge loader's class (NeoForge is served by no registry, only its event bus): only the members the mod calls. */
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

public interface IConfigScreenFactory {
    Screen createScreen(ModContainer container, Screen modListScreen);
}
