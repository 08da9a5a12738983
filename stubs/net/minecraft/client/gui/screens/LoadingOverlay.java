/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class LoadingOverlay extends Overlay {
    protected final Minecraft f_96163_ = Minecraft.m_91087_();
    protected long f_96168_ = -1L;
    protected long f_96169_ = -1L;

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
