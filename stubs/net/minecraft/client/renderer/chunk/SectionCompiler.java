/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.client.renderer.chunk;

public class SectionCompiler {
    public Results compile() { return new Results(); }

    public static final class Results {
    }
}
