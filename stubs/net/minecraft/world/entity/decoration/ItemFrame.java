/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ItemFrame extends HangingEntity {
    public ItemFrame(EntityType<?> type, Level level) {
        super(type, level);
    }
}
