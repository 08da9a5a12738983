/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

public record BlockParticleOption(ParticleType<BlockParticleOption> getType, BlockState state) implements ParticleOptions {
}
