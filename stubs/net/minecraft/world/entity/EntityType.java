/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class EntityType<T extends Entity> {
    public static final EntityType<?> f_20506_ = Registry.register(BuiltInRegistries.f_256780_, new ResourceLocation("minecraft", "f_20506_"), new EntityType<>());
}
