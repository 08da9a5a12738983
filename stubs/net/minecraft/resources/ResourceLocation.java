/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {
    public String m_135827_() { return namespace; }

    @Override public String toString() { return namespace + ":" + path; }
}
