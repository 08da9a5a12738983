/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();

    public void register(Identifier path, AbstractTexture texture) {
        byPath.put(path, texture);
    }

    public AbstractTexture getTexture(Identifier path) {
        return byPath.get(path);
    }
}
