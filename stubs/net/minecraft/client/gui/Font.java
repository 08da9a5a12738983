/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

/** Every character is six pixels wide, which is enough for layout and trimming. */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public int width(String text) { return text.length() * CHAR_WIDTH; }
    public int width(FormattedText text) { return width(text.getString()); }
    public FormattedText substrByWidth(FormattedText text, int width) {
        String s = text.getString(); return Component.literal(s.substring(0, Math.min(s.length(), width / CHAR_WIDTH)));
    }
}
