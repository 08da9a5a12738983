/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.shapes.VoxelShape;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    /** Whether a full state of this block hides the faces of its neighbours. */
    public final boolean canOcclude;
    private BlockState defaultBlockState;

    public Block(boolean canOcclude) {
        this.canOcclude = canOcclude;
        this.defaultBlockState = new BlockState(this, Map.of());
    }

    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
    }

    public static boolean m_49918_(VoxelShape shape, Direction direction) {
        return shape.full();
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }
}
