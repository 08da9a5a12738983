/*
 * Draws a Button in one of seven styles chosen by Kind. Theme and accent come from the open screen
 * when it is a VectorScreen; otherwise the dark theme and a grey accent are used. The chained
 * setters return the button so they can follow the constructor, and drawing reads their fields
 * every frame. TAB, SIDEBAR and CARD each draw their whole look and return early, while the other
 * kinds share a path of background surface, selection marker, outline and label.
 */
package dev.vector.fabric.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class VectorButton extends Button {
    public enum Kind { SECONDARY, PRIMARY, NAVIGATION, QUIET, TAB, CARD, SIDEBAR }
    /**
     * Only CARD buttons at least 32 pixels tall draw detail; selected affects TAB, SIDEBAR and the
     * shared path.
     */
    private Kind kind = Kind.SECONDARY; private boolean selected; private String detail = "";
    public VectorButton detail(String value) { detail = value; return this; }
    public VectorButton kind(Kind value) { kind = value; return this; }
    public VectorButton selected(boolean value) { selected = value; return this; }

    /**
     * The press handler ignores the Button argument and just runs action.
     */
    public VectorButton(int x, int y, int w, int h, Component text, Runnable action) { super(x, y, w, h, text, b -> action.run(), DEFAULT_NARRATION); }

    @Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float dt) {
        Screen screen = Minecraft.getInstance().gui.screen();
        // Theme and accent are read again on every frame, so changing them restyles existing
        // buttons without rebuilding them.
        boolean light = screen instanceof VectorScreen vector && vector.lightTheme();
        int accent = screen instanceof VectorScreen vector ? vector.accentColor() : 0xFFBDBDBD;
        // The top byte of each color is alpha, so the default backgrounds are translucent; for
        // example, 0x65 makes the dark normal fill about 40% opaque.
        int normal = light ? 0xB8E0E0E0 : 0x65303030, hovered = light ? 0xDDD2D2D2 : 0xA0484848, foreground = light ? 0xFF242424 : 0xFFE8E8E8;
        // PRIMARY uses a nearly opaque light fill in both themes, which is why its text stays dark
        // in both.
        if (kind == Kind.PRIMARY) { normal = light ? 0xDDC8C8C8 : 0xDDB8B8B8; hovered = light ? 0xE8B8B8B8 : 0xE8D0D0D0; foreground = 0xFF242424; }
        if (kind == Kind.TAB) {
            // TAB shows a background only when selected, hovered or focused; the accent underline
            // is 2 pixels tall and inset 4 pixels on each side.
            if (selected || isHoveredOrFocused()) g.fill(getX(), getY(), getRight(), getBottom(), hovered);
            if (selected || isFocused()) g.fill(getX() + 4, getBottom() - 2, getRight() - 4, getBottom(), accent);
            VectorUi.centered(g, Minecraft.getInstance().font, VectorUi.trim(Minecraft.getInstance().font, getMessage().getString(), getWidth() - 8), getX() + getWidth() / 2, getY() + 5, selected ? foreground : light ? 0xFF555555 : 0xFFB0B0B0);
            return;
        }
        if (kind == Kind.SIDEBAR) {
            // A selected SIDEBAR item gets a faint fill and a 2-pixel accent bar near its left
            // edge; the label starts at x+10 and is trimmed to width minus 16.
            if (selected) { g.fill(getX(), getY(), getRight(), getBottom(), light ? 0x40B0B0B0 : 0x2EFFFFFF); g.fill(getX() + 1, getY() + 3, getX() + 3, getBottom() - 3, accent); }
            else if (isHoveredOrFocused()) g.fill(getX(), getY(), getRight(), getBottom(), light ? 0x20B0B0B0 : 0x16FFFFFF);
            VectorUi.text(g, Minecraft.getInstance().font, VectorUi.trim(Minecraft.getInstance().font, getMessage().getString(), getWidth() - 16), getX() + 10, getY() + (getHeight() - 8) / 2, selected ? accent : isHoveredOrFocused() ? foreground : light ? 0xFF555555 : 0xFFA0A0A0, false);
            return;
        }
        if (kind == Kind.CARD) {
            // The CARD outline turns to the accent color on hover or focus. At height 40 the title
            // is drawn at y+8 with detail at y+22; at height 24 only the title is drawn, at y+6.
            VectorUi.surface(g, getX(), getY(), getWidth(), getHeight(), isHoveredOrFocused() ? hovered : normal); g.outline(getX(), getY(), getWidth(), getHeight(), isHoveredOrFocused() ? accent : 0x605F5F5F);
            VectorUi.text(g, Minecraft.getInstance().font, VectorUi.trim(Minecraft.getInstance().font, getMessage().getString(), getWidth() - 20), getX() + 10, getY() + (getHeight() < 32 ? 6 : 8), foreground, false);
            if (getHeight() >= 32) VectorUi.text(g, Minecraft.getInstance().font, VectorUi.trim(Minecraft.getInstance().font, detail, getWidth() - 20), getX() + 10, getY() + 22, light ? 0xFF555555 : 0xFFAAAAAA, false);
            return;
        }
        // NAVIGATION and QUIET draw no background until they are selected, hovered or focused;
        // every other kind always draws one.
        if ((kind != Kind.NAVIGATION && kind != Kind.QUIET) || selected || isHoveredOrFocused()) VectorUi.surface(g, getX(), getY(), getWidth(), getHeight(), isHoveredOrFocused() ? hovered : normal);
        if (selected) g.fill(getX() + 2, getY() + 6, getX() + 4, getBottom() - 6, accent);
        // Outline priority is the accent color when focused, then a lighter grey when only
        // hovered.
        if (kind == Kind.SECONDARY || kind == Kind.PRIMARY || selected || isHoveredOrFocused()) g.outline(getX(), getY(), getWidth(), getHeight(), isFocused() ? accent : isHoveredOrFocused() ? 0xA08A8A8A : 0x605F5F5F);
        String label = VectorUi.trim(Minecraft.getInstance().font, getMessage().getString(), Math.max(0, getWidth() - 12));
        // NAVIGATION left-aligns its label. (height - 8) / 2 centers an 8-pixel line, so height 20
        // places the text at y+6, and an inactive button is always grey.
        if (kind == Kind.NAVIGATION) VectorUi.text(g, Minecraft.getInstance().font, label, getX() + 10, getY() + (getHeight() - 8) / 2, !active ? 0xFFA6A6A6 : selected || isHoveredOrFocused() ? foreground : light ? 0xFF555555 : 0xFFB0B0B0, false);
        else VectorUi.centered(g, Minecraft.getInstance().font, label, getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2, active ? foreground : 0xFFA6A6A6);
    }
}
