/* Stand-in for the NeoForge loader's class (NeoForge is served by no registry, only its event bus): only the members the mod calls. */
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface GuiLayer {
    void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
}
