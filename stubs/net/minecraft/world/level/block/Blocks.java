/* Stand-in for the game's class (Minecraft is served by no registry): only the blocks the mod and its tests use. */
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block(false);
    public static final Block STONE = new Block(true);
    public static final Block CHEST = new ChestBlock();
    public static final Block f_50087_ = CHEST;

    private Blocks() {
    }
}
