/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>();
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>();
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = new Registry<>();
    public static final Registry<EntityType<?>> f_256780_ = ENTITY_TYPE;
    public static final Registry<BlockEntityType<?>> f_257049_ = BLOCK_ENTITY_TYPE;
    public static final Registry<ParticleType<?>> f_257034_ = PARTICLE_TYPE;

    private BuiltInRegistries() {
    }
}
