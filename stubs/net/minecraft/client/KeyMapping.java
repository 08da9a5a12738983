/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_304;

public class KeyMapping extends class_304 {
    /** The mapping bound to each key code; a later mapping on the same key takes it over. */
    private static final Map<Integer, KeyMapping> MAP = new HashMap<>();
    private final String name, category;
    private final int key;

    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this.name = name; this.key = key; this.category = category;
        MAP.put(key, this);
    }

    /** A press of the key, as the game's keyboard handler reports it. */
    public static void click(int key) {
        KeyMapping mapping = MAP.get(key);
        if (mapping != null) mapping.clickCount++;
    }

    public String getName() { return name; }
    public String getCategory() { return category; }
    public int getKey() { return key; }
}
