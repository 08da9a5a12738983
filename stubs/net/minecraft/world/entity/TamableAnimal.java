/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;

public class TamableAnimal extends Animal {
    public boolean tame;

    public TamableAnimal(EntityType<?> type, double x, double y, double z) { super(type, x, y, z); }

    public boolean m_21824_() { return tame; }
}
