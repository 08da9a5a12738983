/* Stand-in for the game's registry (Minecraft is served by no registry): a small identity map of the entries registered. */
package net.minecraft.core;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<T, Identifier> keys = new IdentityHashMap<>();

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.keys.put(value, id);
        return value;
    }

    /** The id the value was registered under, or null for an unregistered value. */
    public Identifier getKey(T value) {
        return keys.get(value);
    }

    /** The same id under the older games' name. */
    public ResourceLocation m_7981_(T value) {
        Identifier id = keys.get(value);
        return id == null ? null : new ResourceLocation(id.getNamespace(), id.getPath());
    }

    public Collection<Identifier> keySet() {
        return keys.values();
    }
}
