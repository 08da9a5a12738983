/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.core;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<T, ResourceLocation> keys = new IdentityHashMap<>();

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.keys.put(value, id);
        return value;
    }

    /** The id a value was registered under, or null. */
    public ResourceLocation m_7981_(T value) { return keys.get(value); }

    public Collection<ResourceLocation> keySet() { return keys.values(); }
}
