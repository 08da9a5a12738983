/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.world.level.block;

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

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }
}
