/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class TamableAnimal extends Animal {
    private boolean tame;

    public TamableAnimal(EntityType<?> type, Level level) {
        super(type, level);
    }

    public boolean isTame() {
        return tame;
    }

    public boolean m_21824_() {
        return isTame();
    }

    public void setTame(boolean tame, boolean applyTamingSideEffects) {
        this.tame = tame;
    }
}
