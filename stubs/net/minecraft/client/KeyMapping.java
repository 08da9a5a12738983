/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_304;
import net.minecraft.resources.Identifier;

/** Extends the intermediary-named class_304, so one object answers to both names; the presses are counted there. */
public class KeyMapping extends class_304 {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name; private final int key;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) { this.name = name; this.key = key; ALL.add(this); }
    /** The older games' form, with the category as a translation key. */
    public KeyMapping(String name, InputConstants.Type type, int key, String category) { this(name, type, key, (Category) null); }
    public String getName() { return name; }
    public int getKey() { return key; }
    /** Each press is one click; the game counts them down here. */
    public boolean consumeClick() { return method_1436(); }
    /** What the game does on a key press: every mapping bound to the key gets a click. */
    public static void click(int key) { for (KeyMapping mapping : ALL) if (mapping.key == key) mapping.clickCount++; }

    public record Category(Identifier id) {
        public static Category register(Identifier id) { return new Category(id); }
    }
}
