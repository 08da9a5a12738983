/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.renderer.chunk;

import java.util.Map;

public class CompiledSectionMesh extends SectionMesh {
    public CompiledSectionMesh() { super(Map.of()); }
}
