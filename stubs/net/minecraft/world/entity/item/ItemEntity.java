/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class ItemEntity extends Entity {
    public ItemEntity(EntityType<?> type, double x, double y, double z) { super(type, x, y, z); }
}
