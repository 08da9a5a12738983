/* Stand-in for the game's enum (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.world.level.block.state.properties;

public enum ChestType {
    SINGLE,
    LEFT,
    RIGHT
}
