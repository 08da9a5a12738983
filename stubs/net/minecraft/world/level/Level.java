/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Level {
    private static final BlockState AIR = new BlockState(new Block(), false);
    /** The placed blocks; every other position holds air. */
    public final Map<BlockPos, BlockState> blocks = new HashMap<>();
    public long gameTime;

    /** Every position counts as loaded. */
    public boolean m_46805_(BlockPos pos) { return true; }

    public BlockState m_8055_(BlockPos pos) { return blocks.getOrDefault(pos, AIR); }

    public long m_46467_() { return gameTime; }
}
