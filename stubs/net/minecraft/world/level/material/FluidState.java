/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** An empty fluid unless a tag is given. */
public class FluidState {
    public TagKey<Fluid> tag;

    public boolean m_205070_(TagKey<Fluid> other) { return other.equals(tag); }
    public boolean m_76178_() { return tag == null; }
    public void m_230558_(Level level, BlockPos pos, RandomSource random) { }
    public BlockState m_76188_() { return Blocks.AIR.defaultBlockState(); }
    public ParticleOptions m_76189_() { return null; }
}
