/*
 * Shared drawing helpers. Text passes through a cache of literal components keyed by string,
 * trimming and centering measure with the given Font, and surface builds corner-cut rectangles
 * from plain fills.
 */
package dev.vector.fabric.gui;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class VectorUi {
    // Access-ordered LRU cache of literal components, capped at 512 entries.
    private static final Map<String, Component> TEXT = new LinkedHashMap<>(512, 0.75F, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Component> entry) { return size() > 512; }
    };
    private VectorUi() {}
    /**
     * A repeated string returns the same component. Because the cache is access-ordered, each hit
     * moves the entry to the newest end, so the 513th distinct string evicts the least recently
     * used entry.
     */
    public static Component literal(String value) { return TEXT.computeIfAbsent(value, Component::literal); }
    /**
     * A negative width is clamped to 0 before the string is cut to fit.
     */
    public static String trim(Font font, String value, int width) { return font.substrByWidth(literal(value), Math.max(0, width)).getString(); }
    public static int width(Font font, String value) { return font.width(literal(value)); }
    public static void text(GuiGraphicsExtractor g, Font font, String value, int x, int y, int color, boolean shadow) { g.text(font, literal(value), x, y, color, shadow); }
    /**
     * Only the plain string is kept, so any styling on value is dropped.
     */
    public static void text(GuiGraphicsExtractor g, Font font, Component value, int x, int y, int color, boolean shadow) { g.text(font, literal(value.getString()), x, y, color, shadow); }
    /**
     * Centers by subtracting half the measured width, so a 40-pixel label at x 100 starts at 80.
     */
    public static void centered(GuiGraphicsExtractor g, Font font, String value, int x, int y, int color) { g.text(font, literal(value), x - width(font, value) / 2, y, color, false); }
    public static void centered(GuiGraphicsExtractor g, Font font, Component value, int x, int y, int color) { centered(g, font, value.getString(), x, y, color); }
    // Fills a rectangle with rounded corners; small ones are filled plainly.
    public static void surface(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        // Otherwise it stacks five fills: a top row inset 3, two rows inset 1, the full-width
        // body, then the same pattern mirrored at the bottom, which cuts each corner into a step.
        if (w < 6 || h < 6) { g.fill(x, y, x + w, y + h, color); return; }
        g.fill(x + 3, y, x + w - 3, y + 1, color); g.fill(x + 1, y + 1, x + w - 1, y + 3, color);
        g.fill(x, y + 3, x + w, y + h - 3, color); g.fill(x + 1, y + h - 3, x + w - 1, y + h - 1, color); g.fill(x + 3, y + h - 1, x + w - 3, y + h, color);
    }
}
