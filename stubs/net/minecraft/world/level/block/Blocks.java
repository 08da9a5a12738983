/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block f_50087_ = new Block();

    private Blocks() {
    }
}
