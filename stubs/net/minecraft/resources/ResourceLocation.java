/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.resources;

import java.util.function.UnaryOperator;

public record ResourceLocation(String namespace, String path) {
    /** A "namespace:path" id, "minecraft" when no namespace is given. */
    public ResourceLocation(String id) {
        this(id.indexOf(':') < 0 ? "minecraft" : id.substring(0, id.indexOf(':')), id.substring(id.indexOf(':') + 1));
    }

    public ResourceLocation m_247266_(UnaryOperator<String> change) { return new ResourceLocation(namespace, change.apply(path)); }
    public String m_135827_() { return namespace; }

    @Override public String toString() { return namespace + ":" + path; }
}
