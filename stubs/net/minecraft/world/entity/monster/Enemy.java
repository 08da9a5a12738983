/* Stand-in for the game's interface (Minecraft is served by no registry): a marker the mod tests with instanceof. */
package net.minecraft.world.entity.monster;

public interface Enemy {
}
