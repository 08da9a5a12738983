/*
 * Draws a flat translucent button, 20 pixels high, in place of the default look; hovering
 * brightens both the fill and the border, and the label colour switches on f_93623_.
 */
package dev.vector.port;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class NeutralButton extends Button {
    NeutralButton(int x, int y, int w, String text, OnPress action) {
        super(x, y, w, 20, Component.m_237113_(text), action, f_252438_);
    }
    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float delta) {
        int x = m_252754_(), y = m_252907_(), w = m_5711_();
        // The fill is drawn first and the four one-pixel edge strips after it, so the border stays
        // on top.
        g.m_280509_(x, y, x + w, y + f_93619_, m_198029_() ? 0xB0444444 : 0x88303030);
        int edge = m_198029_() ? 0xFF888888 : 0x99606060;
        g.m_280509_(x, y, x + w, y + 1, edge); g.m_280509_(x, y + f_93619_ - 1, x + w, y + f_93619_, edge);
        g.m_280509_(x, y, x + 1, y + f_93619_, edge); g.m_280509_(x + w - 1, y, x + w, y + f_93619_, edge);
        // The label is centred on x + w / 2 and set 6 pixels down within the 20-pixel height.
        g.m_280653_(Minecraft.m_91087_().f_91062_, m_6035_(), x + w / 2, y + 6, f_93623_ ? 0xFFEEEEEE : 0xFF777777);
    }
}
