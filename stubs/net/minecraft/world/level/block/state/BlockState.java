/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState {
    private final Block block;
    private final boolean solid;
    /** The state's property values. */
    public final Map<Property<?>, Object> values = new HashMap<>();

    public BlockState(Block block, boolean solid) { this.block = block; this.solid = solid; }

    public boolean m_60713_(Block block) { return this.block == block; }

    @SuppressWarnings("unchecked")
    public <T> T m_61143_(Property<T> property) { return (T) values.get(property); }

    /** Whether the block is a full solid block at its position. */
    public boolean m_60804_(Level level, BlockPos pos) { return solid; }
}
