/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/** Draws nothing: it records the text it is given, so that what a screen or the HUD shows can be read back. */
public class GuiGraphicsExtractor {
    private final int width, height; private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    public final List<String> texts = new ArrayList<>();
    public GuiGraphicsExtractor(int width, int height) { this.width = width; this.height = height; }
    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public Matrix3x2fStack pose() { return pose; }
    public void text(Font font, String text, int x, int y, int color, boolean shadow) { texts.add(text); }
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { texts.add(text.getString()); }
    public void fill(int x1, int y1, int x2, int y2, int color) {}
    public void outline(int x, int y, int width, int height, int color) {}
    public void horizontalLine(int x1, int x2, int y, int color) {}
    public void enableScissor(int x1, int y1, int x2, int y2) {}
    public void disableScissor() {}
}
