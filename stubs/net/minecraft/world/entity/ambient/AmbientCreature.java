/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.world.entity.ambient;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AmbientCreature extends Mob {
    public AmbientCreature(EntityType<?> type, Level level) {
        super(type, level);
    }
}
