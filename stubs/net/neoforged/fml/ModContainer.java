/* Stand-in for the NeoForge loader's class (NeoForge is served by no registry, only its event bus): only the members the mod calls. */
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** Holds the extension points a mod registers, as the mod list asks for them. */
public class ModContainer {
    private final String modId; private final Map<Class<?>, Object> extensions = new HashMap<>();
    public ModContainer(String modId) { this.modId = modId; }
    public String getModId() { return modId; }
    public <T> void registerExtensionPoint(Class<T> point, T extension) { extensions.put(point, extension); }
    public <T> Optional<T> getCustomExtension(Class<T> point) { return Optional.ofNullable(point.cast(extensions.get(point))); }
}
