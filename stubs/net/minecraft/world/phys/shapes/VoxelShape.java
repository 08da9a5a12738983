/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.world.phys.shapes;

/** A block's shape, here only whether it fills the block. */
public record VoxelShape(boolean full) {
}
